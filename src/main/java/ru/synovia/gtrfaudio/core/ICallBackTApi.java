/*
 * Receives one request's outcome; BaseApi passes null to onComplete on a 304, or when offline with
 * a stored Last-Modified.
 */
package ru.synovia.gtrfaudio.core;

public interface ICallBackTApi<T> {
    void onComplete(T objectT);
    void onException(RequestException re);
}
