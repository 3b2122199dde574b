package fr.melraren.funcasio.expression;

import fr.melraren.funcasio.emulator.CasioError;

/**
 * Erreur de nature syntaxique (parenthèses, virgule...) qui survient lors
 * d'une évaluation d'une expression, qui possède une
 * erreur Casio correspondante.
 *
 */
public class CasioExpressionSyntaxException extends CasioExpressionException {

    public CasioExpressionSyntaxException() {
        super();
    }

    public CasioExpressionSyntaxException(String msg) {
        super(msg);
    }

    @Override
    public CasioError getCasioError() {
        // Thrown through error for malformed input, such as a missing parenthesis or text left
        // after the expression.
        return CasioError.SYN;
    }

}
