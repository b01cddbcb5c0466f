/*
 * Holds one mutable static that is read whenever a request URL is built, so setting it redirects
 * every later request.
 */
package com.fennera.sdk;

/**
 * Every request URL is DOMAIN_PROTOCOL + host + path. Pointing it at "http://127.0.0.1:PORT/"
 * sends the requests to a server on this machine, the host then being the first path segment.
 */
public class Url {
    public static String DOMAIN_PROTOCOL = "https://";
}
