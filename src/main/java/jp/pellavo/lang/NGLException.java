/*
 * Unchecked exception that carries only a message for the NGL library.
 */
package jp.pellavo.lang;

public class NGLException extends RuntimeException{
    private static final long serialVersionUID = -1027717894013967235L;
    
    public NGLException(String message) {
        super(message);
    }
}
