/*
 * The constructor drains the wrapped request's stream into a byte array, and each getInputStream
 * or getReader call builds a fresh stream over that array. All four parameter methods check the
 * content type first. Anything that is not a form is delegated to the wrapped request; a form is
 * answered from a map that is built once and cached.
 */
package de.priritor.userdeactivator.servlet.util;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request wrapper that reads the whole body once, in the constructor, and serves
 * getInputStream() and getReader() from that buffer as often as they are called; so a filter can
 * read the body and later filters and the target servlet can read it again. For a form-encoded
 * body the parameter methods answer from the query string plus the buffered body, since the
 * container can no longer parse the consumed stream.
 */
public class RestReadingServletRequest extends HttpServletRequestWrapper {
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final byte[] body;
    /**
     * Stays null until the first form-parameter lookup, then holds the unmodifiable map that every
     * later call reuses.
     */
    private Map<String, String[]> formParameters;

    public RestReadingServletRequest(final HttpServletRequest request) throws IOException {
        super(request);
        // Reading in the constructor means an IOException surfaces when the request is wrapped,
        // and the whole body is held in memory; a null stream gives an empty body.
        try (InputStream in = request.getInputStream()) {
            this.body = in == null ? new byte[0] : in.readAllBytes();
        }
    }

    @Override
    public ServletInputStream getInputStream() {
        final ByteArrayInputStream in = new ByteArrayInputStream(this.body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // For an empty body this is true at once; otherwise it turns true after the last
                // byte is read.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(final ReadListener readListener) {
                // The data is already in memory, so the listener is told at once, on the calling
                // thread, that data is available and that all of it was read; an IOException from
                // either callback is passed to onError.
                try {
                    readListener.onDataAvailable();
                    readListener.onAllDataRead();
                } catch (IOException e) {
                    readListener.onError(e);
                }
            }

            @Override
            public int read() {
                // Returns -1 once the buffer is exhausted.
                return in.read();
            }

            @Override
            public int read(final byte[] b, final int off, final int len) {
                return in.read(b, off, len);
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(this.body), charset()));
    }

    @Override
    public String getParameter(final String name) {
        if (!isForm()) {
            return super.getParameter(name);
        }
        // The query string is parsed before the body, so its value wins: with "?a=1" and body
        // "a=2", this returns "1".
        final String[] values = formParameters().get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return isForm() ? formParameters() : super.getParameterMap();
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return isForm() ? Collections.enumeration(formParameters().keySet()) : super.getParameterNames();
    }

    @Override
    public String[] getParameterValues(final String name) {
        if (!isForm()) {
            return super.getParameterValues(name);
        }
        final String[] values = formParameters().get(name);
        // Cloned so a caller cannot change the cached arrays.
        return values == null ? null : values.clone();
    }

    private boolean isForm() {
        final String contentType = getContentType();
        // A prefix match, so "application/x-www-form-urlencoded; charset=UTF-8" also counts as a
        // form.
        return contentType != null && contentType.toLowerCase().startsWith(FORM_CONTENT_TYPE);
    }

    private Charset charset() {
        // Charset.forName throws IllegalArgumentException subclasses for illegal and unsupported
        // names, so both fall back to UTF-8.
        final String encoding = getCharacterEncoding();
        if (encoding != null) {
            try {
                return Charset.forName(encoding);
            } catch (IllegalArgumentException e) {
                // unknown encoding: fall back to UTF-8
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Query-string parameters first, then those of the body, as a servlet container orders them. */
    private synchronized Map<String, String[]> formParameters() {
        if (this.formParameters == null) {
            final Map<String, List<String>> collected = new LinkedHashMap<>();
            // The query string is always decoded as UTF-8; the body uses the request's charset,
            // both to build the string and to decode it.
            parse(getQueryString(), StandardCharsets.UTF_8, collected);
            parse(new String(this.body, charset()), charset(), collected);
            final Map<String, String[]> result = new LinkedHashMap<>();
            collected.forEach((k, v) -> result.put(k, v.toArray(new String[0])));
            this.formParameters = Collections.unmodifiableMap(result);
        }
        return this.formParameters;
    }

    private static void parse(final String encoded, final Charset charset, final Map<String, List<String>> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        // Empty pairs, as in "a=1&&b=2", are skipped.
        for (final String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            // Only the first '=' splits, so "k=a=b" gives value "a=b" and a bare "b" gives value
            // "". For example, "a=1&b&c=x%20y" yields a:["1"], b:[""], c:["x y"].
            final String name = decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1), charset);
            // Repeated names collect their values in order of appearance.
            into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(final String s, final Charset charset) {
        try {
            // Turns '+' into a space; a malformed escape such as "%zz" throws, and the raw text is
            // kept instead.
            return URLDecoder.decode(s, charset);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
