/*
 * Buffers the whole request body in memory when constructed and serves it again from the start on
 * every getInputStream or getReader call, so filters and handlers can each read it.
 */
package com.dorbelia.dove.web;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * 读取一次 JSON 请求体，之后可重复读取
 */
public class JsonBodyRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public JsonBodyRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Consumes the original stream, so the wrapping must happen before anything else reads it.
        this.body = IOUtils.toByteArray(request.getInputStream());
    }

    public String getBodyStr() {
        // Decodes as UTF-8 regardless of the request's declared encoding; getReader does the same.
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public ServletInputStream getInputStream() {
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Only blocking reads are supported; asynchronous servlet reading with a listener
                // fails here.
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
}
