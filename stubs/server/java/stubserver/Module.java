/* Stand-in for the dating site's API server: one area of endpoints, created by StubServer on every reset. */
package stubserver;

public interface Module {
    void register(Router r);
}
