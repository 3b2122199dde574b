package fr.melraren.funcasio.expression;

import fr.melraren.funcasio.emulator.CasioError;

/**
 * Erreur mathématique qui survient lors d'une évaluation d'une expression,
 * qui possède une erreur Casio correspondante.
 *
 */
public class CasioExpressionMathException extends CasioExpressionException {

    public CasioExpressionMathException() {
        super();
    }

    public CasioExpressionMathException(String msg) {
        super(msg);
    }

    @Override
    public CasioError getCasioError() {
        // Thrown through maerror, for example when log or ln receives zero or a negative value.
        return CasioError.MA;
    }

}
