package fr.melraren.funcasio.expression;

import fr.melraren.funcasio.emulator.CasioVarSet;

import java.util.Vector;

/**
 * Permet de calculer la valeur d'une expression au format Casio.
 * 
 * <pre>
 * L'ordre de priorité est le suivant (du plus fort au plus faible) :
 * 
 * Niveau 1 :
 * -, \(-), parenthèses, \Frac, \Abs, \Int, \sqrt, \curt, \Ran#,
 * trigonométries, log, ln, \Not (la négation logique), \List, \Mat,
 * nombres, variables.
 * 
 * Niveau 2 :
 * \x^-1
 * 
 * Niveau 3 (de gauche à droite) :
 * ^
 * 
 * Niveau 4 :
 * \xrt
 * 
 * Niveau 5 :
 * \* (dont la multiplication implicite, ex : 5X), \ab/c
 * 
 * Niveau 6 :
 * *, /
 * 
 * Niveau 7 :
 * +, -
 * 
 * Niveau 8 :
 * = , \<> , < , > , \>= , \<=
 * 
 * Niveau 9 :
 * \ And
 * 
 * Niveau 10 :
 * \ Or
 * </pre>
 */
public class CasioExpression {
    
    /** L'expression à évaluer. */
    private String expr;
    
    /** Les variables à remplacer dans l'équation. */
    private CasioVarSet vars;

    /** La position qui indique où le parser se trouve dans la phrase, ainsi
      * qu'il parcourt les caractères les uns après les autres.
      */
    private int pos;
    
    /**
     * Le facteur appliqué aux arguments des fonctions trigonométriques, et
     * par lequel on divise le résultat des fonctions réciproques.
     */
    private double angle;
    
    /**
     * Indique si \ab/c a été utilisé lors de la dernière évaluation.
     */
    private static boolean wasFrac = false;

    /**
     * The first group is the longest numeric prefix: an optional sign (+, - or \(-)), digits,
     * point and digits, then an optional exponent after 'e'. The last group takes the rest. Every
     * piece is optional, so the first group can be empty.
     */
    private static final String REG_DOUBLE = "^((\\+|-|\\\\\\(-\\))?(([0-9]+)?(\\.)?([0-9]+)?)?(e(\\+|-|\\\\\\(-\\))?[0-9]+)?)(.*)$";
    
    /**
     * Construit un nouvel objet CasioExpression
     *
     * @param s L'expression à évaluer.
     * @param v les variables qui remplaceront les lettres majuscules.
     */
    public CasioExpression(String s, CasioVarSet v) {
        // Both \EE and \10^x become 'e', which extractDouble reads as a power of ten: "\10^x2"
        // becomes "e2", read as 1e2 = 100.
        expr = s.replace("\\EE", "e").replace("\\10^x", "e");

        vars = v;

        pos = 0;
        angle = 1;
    }

    /**
     * Retourne la valeur d'une expression.
     *
     * @param angle le facteur appliqué aux arguments des fonctions
     * trigonométriques, et par lequel on divise le résultat des fonctions
     * réciproques.
     * @return result
     */
    public double getResult(double angle) throws CasioExpressionException {
        // wasFrac is static, so it reflects only the most recent getResult call of any instance.
        wasFrac = false;
        this.angle = angle;
        pos = 0;
        // Must run before parsing, because it rewrites expr to insert \* for implicit products.
        addMissingSigns();
        double result = logicalOr();
        // Parsing stops at the first token it cannot use, so leftover text means malformed input;
        // "2)" stops at ')'.
        if(pos != expr.length()) {
            error("Unexpected character at end of expression.");
        }
        return result;
    }

    /**
     * Evalue une expression. Pour obtenir des informations sur l'évaluation,
     * voir le constructeur.
     *
     * @return Le resultat de l'expression.
     */
    public static double eval(String expression, CasioVarSet variables,
        double angle) throws CasioExpressionException {
        return new CasioExpression(expression, variables).getResult(angle);
    }

    /**
     * @return Si la dernière évaluation a utilisé une fraction \ab/c.
     */
    public static boolean wasFractional() {
        return wasFrac;
    }
    
    /**
     * Indique si le caractère à la position courante est c.
     *
     * @param c le caractère attendu
     * @return true si le caractère correspond
     */
    private boolean testChar(char c) {
        try {
            return expr.charAt(pos) == c;
        } catch(StringIndexOutOfBoundsException e) {
            return false;
        }
    }
    
    /**
     * Indique si l'expression contient string à la position courante.
     *
     * @param string la chaine attendue
     * @return true si la chaine correspond
     */
    private boolean testString(String string) {
        try {
            return expr.substring(pos, pos + string.length()).equals(string);
        } catch(IndexOutOfBoundsException e) {
            return false;
        }
    }
    
    /**
      * Ajoute les signes multiplicatifs manquants entre les variables.
      */
    private void addMissingSigns() {
        Vector<String> elementsBefore = vars.getVars();
        elementsBefore.add("0");
        elementsBefore.add("1");
        elementsBefore.add("2");
        elementsBefore.add("3");
        elementsBefore.add("4");
        elementsBefore.add("5");
        elementsBefore.add("6");
        elementsBefore.add("7");
        elementsBefore.add("8");
        elementsBefore.add("9");
        elementsBefore.add(")");
        Vector<String> elementsAfter = vars.getVars();
        elementsAfter.add("\\Frac ");
        elementsAfter.add("\\Int ");
        elementsAfter.add("\\Ran#");
        elementsAfter.add("\\Abs ");
        elementsAfter.add("\\sqrt");
        elementsAfter.add("\\curt");
        elementsAfter.add("(");
        elementsAfter.add("\\sin ");
        elementsAfter.add("\\cos ");
        elementsAfter.add("\\tan ");
        elementsAfter.add("\\asin ");
        elementsAfter.add("\\acos ");
        elementsAfter.add("\\atan ");
        elementsAfter.add("\\log ");
        elementsAfter.add("\\In ");
        // \(-) is hidden first because its ')' followed by a variable or '(' would otherwise get a
        // \* inserted, turning "\(-)X" into "\(-)\*X".
        expr = expr.replace("\\(-)", "\\moins");
        // Rewritten so that power() reads \x^2 as ^2.
        expr = expr.replace("\\x^2", "^2");
        // On ajoute les signes multiplicatifs entre chaque éléments
        for(String s1 : elementsBefore) {
            for(String s2 : elementsAfter) {
                // replace does not match overlapping occurrences, hence the second pass: "AAA"
                // becomes "A\*AA" after one pass and "A\*A\*A" after two.
                expr = expr.replace(s1+s2, s1+"\\*"+s2).replace(s1+s2, s1+"\\*"+s2);
            }
        }
        expr = expr.replace("\\moins", "\\(-)");
    }
    
    /**
     * Evalue une comparaison, ex : "9\<=10". Dans ce cas, le résultat est
     * 1 (si la comparaison est fausse, le résultat est 0).
     * Les signes reconnus sont =, \<>, <, >, \>= et \<=.
     * Les comparaisons ont la même priorité et sont évaluées de gauche
     * à droite.
     *
     * @return result
     */
    private double equality() throws CasioExpressionException {
        // All comparisons share one level and run left to right: "1<2<3" is (1<2)<3, i.e. 1<3,
        // which gives 1.
        double result = sum();
        for(;;) {
            if(testChar('=')) {
                ++pos;
                // '=' accepts a difference below 1e-6; the other comparisons are exact.
                result = (Math.abs(result - (sum())) < 0.000001 ? 1 : 0);
            } else if(testString("\\<>")) {
                pos += "\\<>".length();
                result = (result != sum() ? 1 : 0);
            } else if(testChar('>')) {
                ++pos;
                result = (result > sum() ? 1 : 0);
            } else if(testChar('<')) {
                ++pos;
                result = (result < sum() ? 1 : 0);
            } else if(testString("\\>=")) {
                pos += "\\>=".length();
                result = (result >= sum() ? 1 : 0);
            } else if(testString("\\<=")) {
                pos += "\\<=".length();
                result = (result <= sum() ? 1 : 0);
            } else {
                break;
            }
        }
        return result;
    }
    
    /**
     * Lance une erreur survenant lors de l'évaluation de l'expression.
     */
    private double error(String message) throws CasioExpressionSyntaxException {
        // Declared as returning double so that it can stand in an expression, as in factor; it
        // never returns. The reported position is 1-based.
        throw new CasioExpressionSyntaxException("Syntax error at \""+expr.substring(pos)+"\" (position "+(pos+1)+") : "+message);
    }
    
    /**
     * Lance une erreur mathématique survenant lors de l'évaluation de
     * l'expression.
     */
    private double maerror(String message) throws CasioExpressionMathException {
        throw new CasioExpressionMathException("Math error at \""+expr.substring(pos)+"\" (position "+(pos+1)+") : "+message);
    }
    
    /**
     * Lit un nombre à la position courante, ou renvoie NaN s'il n'y en a pas.
     */
    private double extractDouble() {
        // Keeps only the numeric prefix; pos advances by its length before conversion, where the
        // sign \(-) is read as -, as in the exponent of "2e\(-)3".
        String r = expr.substring(pos).replaceAll(REG_DOUBLE, "$1");
        if(r.equals("")) return Double.NaN;
        pos += r.length();
        r = r.replace("\\(-)", "-");
        // A bare exponent means a mantissa of 1: "e3" becomes "1e3" and "-e3" becomes "-1e3".
        if(r.charAt(0) == 'e') {
            r = "1" + r;
        } else if(r.startsWith("-e")) {
            r = "-1e"+r.substring(2);
        } else if(r.startsWith("+e")) {
            r = "+1e"+r.substring(2);
        }
        try {
            return Double.valueOf(r);
        } catch(NumberFormatException e) {
            return Double.NaN;
        }
    }
    
    /**
      * Evalue un facteur : fonction, parenthèse, nombre ou variable.
      */
    private double factor() throws CasioExpressionException {
        double result = 0.0;
        String var;
        // Moins unaire
        if(testChar('-')) {
            // Unary minus applies to the next factor only, below ^, so "-2^2" evaluates to (-2)^2
            // = 4.
            pos += 1;
            result = -factor();
        }
        // La fonction \(-)
        else if(testString("\\(-)")) {
            pos += "\\(-)".length();
            result = -factor();
        }
        // Les parenthèses
        else if(testChar('(')) {
            ++pos;
            // "()" is rejected before the contents are parsed.
            if(testChar(')')) {
                error("Empty parenthesis are not allowed.");
            }

            result = logicalOr();
            
            // Si la parenthèse droite n'est pas présente : erreur
            if(!testChar(')')) {
                error("Right parenthesis is missing.");
            }
            
            ++pos;
            
        }
        // Fonction : \Frac
        else if(testString("\\Frac ")) {
            pos += "\\Frac ".length();
            double value = implicitProduct();
            // Casting to long truncates toward zero, so the fractional part keeps the sign: -2.5
            // gives -0.5.
            result = value - (long)value;
        }
        // Fonction : \Abs
        else if(testString("\\Abs ")) {
            pos += "\\Abs ".length();
            result = Math.abs(implicitProduct());
        }
        // Partie entière
        else if(testString("\\Int ")) {
            pos += "\\Int ".length();
            // floor rounds down, so -2.5 gives -3, unlike \Frac, which truncates.
            result = Math.floor(implicitProduct());
        }
        // Racine carré
        else if(testString("\\sqrt")) {
            pos += "\\sqrt".length();
            // Function arguments extend over an implicit product but stop at *, /, + and -:
            // "\sqrt9\*4" is sqrt(36) = 6, while "\sqrt9+1" is 4.
            result = Math.sqrt(implicitProduct());
        }
        // Racine cubique
        else if(testString("\\curt")) {
            pos += "\\curt".length();
            result = Math.cbrt(implicitProduct());
        }
        // Nombre aléatoire
        else if(testString("\\Ran#")) {
            pos += "\\Ran#".length();
            result = Math.random();
        }
        // sin
        else if(testString("\\sin ")) {
            pos += "\\sin ".length();
            result = Math.sin(implicitProduct()*angle);
        }
        // cos
        else if(testString("\\cos ")) {
            pos += "\\cos ".length();
            result = Math.cos(implicitProduct()*angle);
        }
        // tan
        else if(testString("\\tan ")) {
            pos += "\\tan ".length();
            result = Math.tan(implicitProduct()*angle);
        }
        // arcsin
        else if(testString("\\asin ")) {
            pos += "\\asin ".length();
            result = Math.asin(implicitProduct())/angle;
        }
        // arccos
        else if(testString("\\acos ")) {
            pos += "\\acos ".length();
            result = Math.acos(implicitProduct())/angle;
        }
        // arctan
        else if(testString("\\atan ")) {
            pos += "\\atan ".length();
            result = Math.atan(implicitProduct())/angle;
        }
        // log
        else if(testString("\\log ")) {
            pos += "\\log ".length();
            double p = implicitProduct();
            // Zero and negative arguments raise a math error instead of yielding NaN or -Infinity.
            if(p <= 0) {
                maerror("Negative or equal to zero parameter on log function.");
            }
            result = Math.log10(p);
        }
        // ln
        else if(testString("\\In ")) {
            pos += "\\In ".length();
            double p = implicitProduct();
            if(p <= 0) {
                maerror("Negative or equal to zero parameter on ln function.");
            }
            result = Math.log(p);
        }
        // négation logique
        else if(testString("\\Not ")) {
            pos += "\\Not ".length();
            // \Not takes everything to its right at the loosest level: "\Not 0\ And 0" is Not(0
            // And 0) = 1.
            result = logicalOr() == 0 ? 1 : 0;
        }
        // Les listes
        else if(testString("\\List ")) {
            // The list name is the single character after "\List " (6 characters). It must be a
            // digit from 1 to 9, which Integer.parseInt turns into the list number.
            if(!expr.substring(pos).matches("\\\\List [1-9].*")) {
                error("Unexpected character : list number awaited.");
            }
            String listName = expr.charAt(pos+6)+"";
            pos += "\\List X".length();

            // On regarde si le séparateur commance par un [
            if(!testChar('[')) {
                error("Unexpected character : '[' awaited.");
            }
            
            // On enlève le [
            pos += 1;
            
            // On récupère le coordonnée
            int x = (int)Math.rint(logicalOr());

            // On regarde si le séparateur finit par un ]
            if(!testChar(']')) {
                error("Unexpected character : ']' awaited.");
            }
            
            // On enlève le ]
            pos += 1;

            // Valeur à affecter
            result = vars.getListValue(Integer.parseInt(listName), x);
        }
        // Les matrices
        else if(testString("\\Mat ")) {
            // The matrix name is the single character after "\Mat ".
            String matName = expr.charAt(pos+5)+"";
            pos += "\\Mat X".length();
            
            // On regarde si le premier séparateur commance par un [
            if(!testChar('[')) {
                error("Unexpected character : '[' awaited.");
            }

            // On enlève le [
            pos += 1;
            
            // On récupère le premier coordonnée
            int x = (int)Math.rint(logicalOr());

            // On regarde si le séparateur commance par une virgule
            if(!testChar(',')) {
                error("Unexpected character : comma awaited.");
            }
            
            // On enlève la virgule
            pos += 1;
            
            // On récupère le second coordonnée
            int y = (int)Math.rint(logicalOr());
            
            // On regarde si le second séparateur finit par un ]
            if(!testChar(']')) {
                error("Unexpected character : ']' awaited.");
            }

            // On enlève le ]
            pos += 1;

            // Valeur à affecter
            result = vars.getMatrixValue(matName, x, y);
        }
        // Les nombres
        else if(!Double.isNaN(result = extractDouble())) {
            // A point or exponent right after a complete number is malformed: in "1.2.3" the
            // number read is 1.2, and the next character is '.'.
            if(testChar('.') || testChar('e')) {
                error("Unexpected character after number.");
            }
        }
        // Les variables
        else if((var = vars.getVar(expr.substring(pos))) != null) {
            // getVar returns the unique key that prefixes the rest of the input, and its whole
            // length is consumed.
            pos += var.length();
            result = vars.getValue(var);
        }
        
        else result = error("Unknown command.");
        return result;
    }
    
    /**
     * Evalue la fonction \ And.
     *
     * @return returne
     */
    private double logicalAnd() throws CasioExpressionException {
        double returne = equality();
        while(testString("\\ And ")) {
            pos += "\\ And ".length();
            // equality() is called before returne is tested so that the right operand is always
            // parsed; if && short-circuited on returne first, pos would stay before that operand.
            returne = (equality() != 0 && returne != 0 ? 1 : 0);
        }
        return returne;
    }
    
    /**
     * Evalue la fonction \ Or.
     *
     * @return returne
     */
    private double logicalOr() throws CasioExpressionException {
        double returne = logicalAnd();
        while(testString("\\ Or ")) {
            pos += "\\ Or ".length();
            // logicalAnd() comes first for the same reason: the right operand must always be
            // consumed.
            returne = (logicalAnd() == 0 && returne == 0 ? 0 : 1);
        }
        return returne;
    }
    
    /**
     * Evalue les puissances (^), de gauche à droite.
     *
     * @return returne
     */
    private double power() throws CasioExpressionException {
        double returne = inverse();
        while(testChar('^')) {
            pos++;
            // Powers evaluate left to right: "2^3^2" is (2^3)^2 = 64.
            returne = Math.pow(returne, inverse());
        }
        return returne;
    }
    
    /**
     * Evalue les puissances de -1 (\x^-1).
     *
     * @return returne
     */
    private double inverse() throws CasioExpressionException {
        double returne = factor();
        while(testString("\\x^-1")) {
            pos += "\\x^-1".length();
            // "2\x^-1" gives 0.5, and \x^-1 binds tighter than ^.
            returne = Math.pow(returne, -1);
        }
        return returne;
    }

    /**
     * Evalue les multiplications (*) et les divisions (/).
     *
     * @return returne
     */
    private double product() throws CasioExpressionException {
        double returne = implicitProduct();
        for(;;) {
            if(testChar('*')) {
                ++pos;
                // Operands of * and / are implicit products, which bind tighter: "6/2\*3" is
                // 6/(2*3) = 1.
                returne *= implicitProduct();
            }
            else if(testChar('/')) {
                ++pos;
                returne /= implicitProduct();
            }
            else break;
        }
        return returne;
    }

    /**
     * Evalue les additions et soustraction.
     *
     * @return returne
     */
    private double sum() throws CasioExpressionException {
        double returne = product();
        for(;;) {
            if(testChar('+')) {
                ++pos;
                returne += product();
            }
            else if(testChar('-')) {
                ++pos;
                returne -= product();
            }
            else break;
        }
        return returne;
    }
    
    /**
     * Multiplication \* (dont la multiplication implicite) et fraction \ab/c.
     *
     * @return returne
     */
    private double implicitProduct() throws CasioExpressionException {
        double r = xrt();
        for(;;) {
            if(testString("\\*")) {
                pos += "\\*".length();
                r *= xrt();
            } else if(testString("\\ab/c")) {
                // Records the use of \ab/c for wasFractional(). "1\ab/c4" gives 0.25.
                wasFrac = true;
                pos += "\\ab/c".length();
                r /= xrt();
            } else break;
        }
        return r;
    }

    /**
      * Racine x-ième : "n\xrt a" vaut a^(1/n).
      */
    private double xrt() throws CasioExpressionException {
        double r = power();
        while(testString("\\xrt")) {
            pos += "\\xrt".length();
            // The left operand is the index: "3\xrt8" is 8^(1/3) = 2.
            r = Math.pow(power(), 1 / r);
        }
        return r;
    }

}
