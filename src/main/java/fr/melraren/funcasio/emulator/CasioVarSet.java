package fr.melraren.funcasio.emulator;

import fr.melraren.funcasio.expression.CasioExpression;
import fr.melraren.funcasio.expression.CasioExpressionException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stocke les variables Casio. Peut réinitialiser les variables.
 *
 */
public class CasioVarSet {
    
    /**
     * Keys are fixed by reset(); getValue and setValue reject any other name, so this map never
     * gains entries.
     */
    private HashMap<String,Double> vars;
    /**
     * A null value means the matrix name exists but was never defined; reading from it then throws
     * NullPointerException.
     */
    private HashMap<String,double[][]> mats;
    /**
     * Only keys 1 to 9 are used, because setList rejects any other number. reset() does not clear
     * this map, but overwriting keys 1 to 9 with null resets every key it can hold.
     */
    private HashMap<Integer,double[]> lists;
    
    /**
     * Le constructeur « vide » initialise les variables de la calculette à 0.
     */
    public CasioVarSet() {
        vars = new HashMap<String,Double>();
        mats = new HashMap<String,double[][]>();
        lists = new HashMap<Integer,double[]>();
        this.reset();
    }
    
    /**
     * Réinitialise les différent ensemble de variables au même état que
     * sur une calculette Casio.
     */
    public void reset() {

        // Variables
        vars.clear();
        vars.put("A", 0.0);
        vars.put("B", 0.0);
        vars.put("C", 0.0);
        vars.put("D", 0.0);
        vars.put("E", 0.0);
        vars.put("F", 0.0);
        vars.put("G", 0.0);
        vars.put("H", 0.0);
        vars.put("I", 0.0);
        vars.put("J", 0.0);
        vars.put("K", 0.0);
        vars.put("L", 0.0);
        vars.put("M", 0.0);
        vars.put("N", 0.0);
        vars.put("O", 0.0);
        vars.put("P", 0.0);
        vars.put("Q", 0.0);
        vars.put("R", 0.0);
        vars.put("S", 0.0);
        vars.put("T", 0.0);
        vars.put("U", 0.0);
        vars.put("V", 0.0);
        vars.put("W", 0.0);
        vars.put("X", 0.0);
        vars.put("Y", 0.0);
        vars.put("Z", 0.0);
        vars.put("\\r", 0.0);
        vars.put("\\theta", 0.0);
        
        // Autres variables
        vars.put("\\Ans", 0.0);
        vars.put("\\Getkey", 0.0);

        // Matrices
        mats.clear();
        mats.put("A", null);
        mats.put("B", null);
        mats.put("C", null);
        mats.put("D", null);
        mats.put("E", null);
        mats.put("F", null);
        mats.put("G", null);
        mats.put("H", null);
        mats.put("I", null);
        mats.put("J", null);
        mats.put("K", null);
        mats.put("L", null);
        mats.put("M", null);
        mats.put("N", null);
        mats.put("O", null);
        mats.put("P", null);
        mats.put("Q", null);
        mats.put("R", null);
        mats.put("S", null);
        mats.put("T", null);
        mats.put("U", null);
        mats.put("V", null);
        mats.put("W", null);
        mats.put("X", null);
        mats.put("Y", null);
        mats.put("Z", null);

        // Listes
        lists.put(1, null);
        lists.put(2, null);
        lists.put(3, null);
        lists.put(4, null);
        lists.put(5, null);
        lists.put(6, null);
        lists.put(7, null);
        lists.put(8, null);
        lists.put(9, null);
        
    }

    /**
     * @param var un nom de variable. Le nom doit être écrit de manière à
     * être passé au parser d'expression.
     * @return la valeur de la variable. (sauvegardées dans la valeur
     * interne de l'objet "variables").
     * @throws RuntimeException si la variable n'existe pas.
     */
    public double getValue(String var) {
        // Checked explicitly because get would return null for an unknown name, and unboxing that
        // null would throw NullPointerException.
        if(!vars.containsKey(var)) {
            throw new RuntimeException("Var \""+var+"\" does not exist.");
        }
        return vars.get(var);
    }

    /**
     * Récupère une valeur dans une matrice.
     * @param mat le nom de la matrice.
     * @param x première coordonnée, à partir de 1.
     * @param y seconde coordonnée, à partir de 1.
     * @return la valeur demandée.
     */
    public double getMatrixValue(String mat, int x, int y) {
        // Coordinates are 1-based, so (1,1) reads [0][0]. An undefined matrix or an out-of-range
        // index throws an unchecked exception, not a CasioExpressionException.
        return mats.get(mat)[x-1][y-1];
    }

    /**
     * Définit une valeur dans une matrice.
     * @param mat le nom de la matrice.
     * @param coords les coordonnées, écrites d'après la syntaxe Casio
     * (les deux coordonnées sont des nombres entier supérieur à 1, ou des
     * variables contenant de tels nombres).
     * @param value la valeur à affecter à la matrice.
     * @param vars les vars actuelles.
     * @throws RuntimeException si les coordonnées sont invalides, ou si une
     * expression de coordonnée de matrice ne peut être évaluée.
     */
    public void setMatrixValue(String mat, String coords, double value,
        CasioVarSet vars, double angle) {
        try {
            String[] coordParts = splitMatrix(coords);
            // Each coordinate is an expression, evaluated with the given variables and truncated
            // toward zero by the int cast, so 2.9 addresses row 2.
            mats.get(mat)[(int)(CasioExpression.eval(coordParts[0], vars, angle))-1]
                [(int)(CasioExpression.eval(coordParts[1], vars, angle))-1] = value;
        } catch(Exception e) {
            // Every failure becomes this single unchecked exception, whether it is an undefined
            // matrix, an out-of-range index or an evaluation error.
            e.printStackTrace();
            throw new RuntimeException("Invalid matrix coords.");
        }
    }

    /**
     * Récupère une valeur dans une liste.
     * @param list le nom de la liste.
     * @param x coordonnée, à partir de 1.
     * @return la valeur demandée.
     */
    public double getListValue(int list, int x) {
        // The index is 1-based: x = 1 reads element 0.
        return lists.get(list)[x-1];
    }
    
    /**
     * Définit une valeur dans une liste.
     * @param list le nom de la liste.
     * @param coord la coordonnée, écrite d'après la syntaxe Casio
     * (la coordonnées est des nombres entier supérieur à 1, ou des
     * variables contenant de tels nombres).
     * @param value la valeur à affecter à la liste.
     * @param vars les vars actuelles.
     * @throws RuntimeException si la coordonnée est invalide, ou si une
     * expression de coordonnée de liste ne peut être évaluée.
     */
    public void setListValue(int list, String coord, double value,
        CasioVarSet vars, double angle) {
        try {
            // The index expression is truncated by the int cast, then shifted to 0-based.
            lists.get(list)[(int)(CasioExpression.eval(coord, vars, angle)) - 1] = value;
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid list coords.");
        }
    }

    /**
     * Change la valeur d'une variable.
     * @param var un nom de variable. Le nom doit être écrit de manière à
     * être passé au parser d'expression.
     * @param value la valeur à affecter à la variable.
     * @throws RuntimeException si la variable n'existe pas.
     *
     */
    public void setValue(String var, double value) {
        if(!vars.containsKey(var)) {
            throw new RuntimeException("Var \""+var+"\" does not exist.");
        }
        vars.put(var, value);
    }

    /**
     * Définit une une matrice.
     *
     * @param mat le nom de la matrice.
     * @param value la déclaration de la matrice (ex : "[[1,2,3][2,3,1]]").
     * @param vars les variables pour évaluer les éléments de la matrice.
     * @param angle l'unité courante des angles.
     * @throws RuntimeException si la matrice n'existe pas, ou si la
     * déclaration a un problème.
     */
    public double setMatrix(String mat, String value, CasioVarSet vars,
            double angle) {

        if(!mats.containsKey(mat)) {
            throw new RuntimeException("Matrix \""+mat+"\" does not exist.");
        }

        // Vérification globale du format
        if(!(value.startsWith("[[") && value.endsWith("]]"))) {
            throw new RuntimeException("Invalid matrix definition.");
        }
        
        // On enlève le [[ et le ]] au début et à la fin
        value = value.substring(2, value.length() - 2);
        
        // On sépare les lignes
        String[] lines = value.split("\\]\\[");
        // split drops trailing empty strings, so an inner text made only of separators, such as
        // "[[][]]", yields no rows.
        if(lines.length == 0) {
            throw new RuntimeException("Empty matrix definition.");
        }

        // On parse la déclaration de la matrice
        double[][] matrice = null;
        try {
            for(int y = 0; y < lines.length; y++) {
                // "[[1,2,3][2,3,1]]" gives the rows "1,2,3" and "2,3,1", which makes a 2x3 matrix.
                String[] expressionParts = splitMatrix(lines[y]);
                if(y == 0) {
                    // The first row fixes the column count. A longer later row overflows and is
                    // reported as an invalid definition; a shorter one leaves its last cells at 0.
                    matrice = new double[lines.length][expressionParts.length];
                }
                for(int x = 0; x < expressionParts.length; x++) {
                    matrice[y][x] =
                        CasioExpression.eval(expressionParts[x], vars, angle);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid matrix definition.");
        }

        // On affecte à la matrice
        mats.put(mat, matrice);

        // Always 0.0, because the result is stored in mats rather than returned.
        return 0.0;

    }

    /**
     * Définit une une list.
     *
     * @param list le nom de la list.
     * @param value la déclaration de la list (ex : "{1,2,3,4}").
     * @param vars les variables pour évaluer les éléments de la liste.
     * @param angle l'unité courante des angles.
     * @throws RuntimeException si la list n'existe pas, ou si la
     * déclaration a un problème.
     */
    public double setList(int list, String value, CasioVarSet vars, double angle)
    throws CasioExpressionException {

        if(!lists.containsKey(list)) {
            throw new RuntimeException("List \""+list+"\" does not exist.");
        }

        // C'est une progression arithmétique ?
        if(value.startsWith("\\Seq(") && value.endsWith(")")) {
            // "\Seq(" is 5 characters long. The parts are expression, control variable, start, end
            // and step, as in "\Seq(X^2,X,1,10,2)".
            String[] valueParts = splitMatrix(value.substring(5, value.length() - 1));

            double debut = 0;
            double fin = 0;
            double raison = 0;

            try {
                // Start, end and step must be integer literals; expressions are rejected here.
                debut = Integer.parseInt(valueParts[2]);
                fin = Integer.parseInt(valueParts[3]);
                raison = Integer.parseInt(valueParts[4]);
            } catch(NumberFormatException e) {
                throw new RuntimeException("Invalid list definition.");
            }

            // The element count is (end - start) / step, truncated, plus one. Start 1, end 10 and
            // step 3 give 9 / 3 + 1 = 4 elements, for X = 1, 4, 7, 10.
            double[] listd = new double[(int)((fin - debut) / raison) + 1];


            // The control variable is written into the given variable set and left there: after
            // the example above it holds 13.
            vars.setValue(valueParts[1], debut);
            
            for(int x = 0; x < listd.length; x++) {
                // Each element is the expression evaluated with the current value of the control
                // variable.
                listd[x] = CasioExpression.eval(valueParts[0], vars, angle);
                vars.setValue(valueParts[1], vars.getValue(valueParts[1]) + raison);
            }

            // On affecte à la liste
            lists.put(list, listd);
        
        } else if(value.startsWith("{") && value.endsWith("}")) {

            // On enlève le { et le } au début et à la fin
            value = value.substring(1, value.length() - 1);

            // On sépare les éléments
            String[] expressionParts = null;
            double[] listd = null;
            try {
                // Each comma-separated part is a full expression, so "{1,2X,3}" evaluates 2X with
                // the current X.
                expressionParts = splitMatrix(value);
                listd = new double[expressionParts.length];
                for(int x = 0; x < expressionParts.length; x++) {
                    listd[x] =
                        CasioExpression.eval(expressionParts[x], vars, angle);
                }
            } catch(Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Invalid list definition.");
            }

            // On affecte à la liste
            lists.put(list, listd);

        }

        else throw new RuntimeException("Invalid list definition.");

        return 0.0;
    
    }
    
    /**
     * @param var une chaine de caractère
     * @return le nom de la première variable par laquelle cette chaine
     * commence, ou null
     */
    public String getVar(String var) {
        // No key is a prefix of another key, so at most one entry can match and HashMap iteration
        // order does not change the result.
        for(Map.Entry<String,Double> entry : vars.entrySet()) {
            if(var.startsWith(entry.getKey())) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    public Vector<String> getVars() {
        // Returns a new Vector on each call, so callers such as addMissingSigns can append to it
        // without changing this set.
        return new Vector<String>(vars.keySet());
    }
    
    /**
     * Sépare une expression d'une déclaration de matrice en parties composantes.
     * @param expression la déclaration de la matrice.
     * @return les expressions différentes constituant la déclaration de la
     * matrice.
     */
    private static String[] splitMatrix(String expression) {

        // On découpe aux virgules, sans couper les éléments contenant \Mat
        Vector<String> parts = new Vector<String>();
        // Fragments are appended to the current part. While it holds "\Mat " with more '[' than
        // ']', as in "\Mat A[1", the next fragment joins it after the comma instead of starting a
        // new part.
        String[] expressionFragments = expression.split(",");
        StringBuffer reconstruit = new StringBuffer();
        for(String s : expressionFragments) {
            reconstruit.append(s);
            String part = reconstruit.toString();
            if(part.contains("\\Mat ")
                    && part.replace("]", "").length() > part.replace("[", "").length()) {
                reconstruit.append(",");
                continue;
            }
            parts.add(reconstruit + "");
            reconstruit = new StringBuffer();
        }

        // Déclaration du tableau
        String[] expressionParts = new String[parts.size()];
        parts.toArray(expressionParts);

        return expressionParts;
        
    }


}
