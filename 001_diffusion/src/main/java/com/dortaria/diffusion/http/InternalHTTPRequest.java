package com.dortaria.diffusion.http;

/** An HTTP request received by the server. */
public interface InternalHTTPRequest {
    /** @return the size of the request in bytes */
    int size();
}
