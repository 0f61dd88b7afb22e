/*
 * One batched request: its name keys both the data it sends and the part of the reply passed to
 * its handler.
 */
package pl.velvotro.backend.models;

import java.util.Map;

public abstract class ARequest {

    public abstract String getName();
    public abstract Map<String, Object> getData();
    public abstract void handler(Map<String, Object> response);

}
