package fr.melraren.funcasio.expression;

import fr.melraren.funcasio.emulator.CasioError;

/**
 * Erreur qui survient lors d'une évaluation d'une expression, qui possède une
 * erreur Casio correspondante.
 *
 */
public abstract class CasioExpressionException extends Exception {

    public CasioExpressionException() {
        super();
    }

    public CasioExpressionException(String msg) {
        super(msg);
    }

    /**
     * Each concrete subclass returns the fixed CasioError that its kind of failure maps to.
     */
    public abstract CasioError getCasioError();

}
