// Stand-in for the Facebook SDK (com.facebook): the response object passed to a graph request callback.
package com.facebook;

public class GraphResponse {

    GraphResponse() {}
}
