package com.ca.codesv.protocols.http;

import com.ca.codesv.sdk.RawBody;
import com.ca.codesv.sdk.RawRequest;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

/**
 * Turns a servlet request into a RawRequest: "Method", "Url" (with the query) and the headers as
 * meta, the body bytes as the raw body.
 */
public class HttpRawRequestBuilder {

    public RawRequest buildRequestMessage(HttpServletRequest request) throws IOException {
        ListMultimap<String, String> meta = ArrayListMultimap.create();
        meta.put("Method", request.getMethod());
        // The URI excludes the query; e.g. "/users/7" and "a=1" give "/users/7?a=1".
        String url = request.getRequestURI();
        if (request.getQueryString() != null) {
            url = url + "?" + request.getQueryString();
        }
        meta.put("Url", url);
        // Every value of a repeated header is kept, in the order the servlet gives them.
        for (String name : Collections.list(request.getHeaderNames())) {
            meta.putAll(name, Collections.list(request.getHeaders(name)));
        }
        RawRequest rawRequest = new RawRequest();
        rawRequest.setMeta(meta);
        // Reads the whole body into memory; an empty body gives an empty array.
        rawRequest.setRawBody(new RawBody(IOUtils.toByteArray(request.getInputStream())));
        return rawRequest;
    }
}
