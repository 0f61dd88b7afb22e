/* Stand-in for the dating site's API server: file_uploads endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class FileUploadsEndpoints implements Module {
    private final StubServer server;

    public FileUploadsEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // file_uploads: file_uploads/*
    }
}
