// Replacement for the com.fuzz.android toolkit's response preprocessor interface, written from this
// app's calls.
package com.fuzz.android.network;

/**
 * Turns a response's body into the data {@link RequestResponse#getData()} holds. Runs off the main
 * thread. Preprocessors run in the order they were added, the first one given the body text.
 */
public interface ResponsePreprocessor {
    Object process(Object data) throws Exception;
}
