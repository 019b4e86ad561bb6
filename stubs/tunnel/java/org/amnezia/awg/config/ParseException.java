// Stand-in for the absent tunnel library: a value that could not be read as the class it should be.
package org.amnezia.awg.config;

public final class ParseException extends Exception {
    public final Class<?> parsingClass;
    public final String text;

    public ParseException(Class<?> parsingClass, String text, String message) {
        super(message);
        this.parsingClass = parsingClass;
        this.text = text;
    }
}
