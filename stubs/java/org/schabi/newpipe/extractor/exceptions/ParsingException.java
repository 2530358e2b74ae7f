// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.exceptions;

public class ParsingException extends ExtractionException {
    private static final long serialVersionUID = 1L;

    public ParsingException(String message) {
        super(message);
    }

    public ParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
