/*
 * Resolves a setting string that may be a decision tree of the form IF (condition) THEN {key} ELSE
 * {key} into a final value. getFavorite matches the tree and has evaluateIfExpression decide the
 * condition. It then reads the chosen branch key through DeviceSetup.AppSettings and recurses on
 * that value, so a branch can lead to another tree. Conditions combine operands with &, | and
 * parentheses and are turned into postfix order before evaluate checks each operand. An operand is
 * a true or false literal or cap=N, which asks DeviceSetup.ActiveServices for a capability; a
 * string that is not a tree is returned unchanged.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.blur.home.provider.DeviceSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DecisionTreeEvaluator {

    private final Context mContext;

    /**
     * matches() must cover the whole string; group 1 is the condition, group 2 the THEN key and
     * group 3 the ELSE key, so "IF (cap=5) THEN {a} ELSE {b}" gives "cap=5", "a" and "b".
     */
    private static Pattern PATTERN = Pattern.compile("\\s*IF\\s*\\(\\s*(.*?)\\s*\\)\\s*THEN\\s*\\{\\s*(.*?)\\s*\\}\\s*ELSE\\s*\\{\\s*(.*?)\\s*\\}\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * The digit group may be empty, so "cap=" still matches; parseInt then fails and evaluate
     * returns false.
     */
    private static Pattern CAPABILITY_PATTERN = Pattern.compile("\\s*cap\\s*=\\s*(\\d*)",
            Pattern.CASE_INSENSITIVE);

    // SQL INTEGRATION
    private static final String MOTOROLA_SETTINGS_COL_ID = "_id";
    private static final String MOTOROLA_SETTINGS_COL_NAME = "name";
    private static final String MOTOROLA_SETTINGS_COL_VALUE = "value";
    private static final String DSM_SETTING_NAME = "data_saver_mode";
    /**
     * Selects only the settings row whose name is data_saver_mode.
     */
    private static final String WHERE_DSM_SETTING = MOTOROLA_SETTINGS_COL_NAME
            + " == '" + DSM_SETTING_NAME + "'";
    private static final Uri MOTOROLA_SETTINGS_CONTENT_URI = Uri.parse("content://com.motorola."
            + "android.providers.settings/settings");

    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String BLURLITE = "blurlite";

    public DecisionTreeEvaluator(Context context) {
        mContext = context;
    }

    /**
     * Returns null for an empty tree, or when the chosen branch key is empty; otherwise recursion
     * stops at the first looked-up value that is not a tree.
     */
    String getFavorite(String tree) {
        if (!TextUtils.isEmpty(tree)) {
            Matcher matcher = PATTERN.matcher(tree);
            if (!matcher.matches()) {
                // not a decision tree
                return tree;
            }
            String expression = matcher.group(1);
            String thenNode = matcher.group(2);
            String elseNode = matcher.group(3);

            // A condition that is false or cannot be parsed takes the ELSE branch.
            if (evaluateIfExpression(expression)) {
                if (!TextUtils.isEmpty(thenNode)) {
                    String thenString = DeviceSetup.AppSettings.getAppSettings(
                            mContext.getContentResolver(), thenNode);
                    return getFavorite(thenString);
                }
            } else {
                if (!TextUtils.isEmpty(elseNode)) {
                    String elseString = DeviceSetup.AppSettings.getAppSettings(
                            mContext.getContentResolver(), elseNode);
                    return getFavorite(elseString);
                }
            }
        }
        return null;
    }

    private boolean evaluateIfExpression(String expression) {

        if (TextUtils.isEmpty(expression)) {
            return false;
        }
        // The TRUE, FALSE and BLURLITE checks compare against lowercase text, so the input is
        // lowercased first.
        expression = expression.toLowerCase();

        // & and | have no precedence and are never popped when another operator arrives, so they
        // leave the stack in reverse order. "true & false | cap=3" becomes "true", "false",
        // "cap=3", "|", "&", which means true & (false | cap=3).
        Stack<String> operatorStack = new Stack<String>();
        StringBuffer operandBuffer = new StringBuffer();
        List<String> expr = new ArrayList<String>();
        String temp = null;

        // Build reverse polish expression
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            switch (c) {
                // '(' is pushed only as a marker that ')' pops back to.
                case '(':
                    operatorStack.push(String.valueOf(c));
                    break;

                // A ')' with no '(' left on the stack pops every pending operator.
                case ')':
                    if (operandBuffer.length() != 0) {
                        temp = operandBuffer.toString();
                        expr.add(temp);
                        operandBuffer.setLength(0);
                    }

                    while (!operatorStack.isEmpty()) {
                        temp = operatorStack.pop();
                        if (temp.equals("(")) {
                            break;
                        }
                        expr.add(temp);
                    }
                    break;

                case '&':
                case '|':
                    // first take care of the left-hand operand
                    if (operandBuffer.length() != 0) {
                        temp = operandBuffer.toString();
                        expr.add(temp);
                        operandBuffer.setLength(0);
                    }

                    operatorStack.push(String.valueOf(c));
                    break;

                // Spaces and any other characters become part of the operand; evaluate trims them
                // later.
                default:
                    operandBuffer.append(c);
                    break;
            }
        }

        // Take care of any remaining operand...
        if (operandBuffer.length() != 0) {
            temp = operandBuffer.toString();
            expr.add(temp);
        }

        // If the expression ends before the operator stack is empty,
        // pop off the remaining operators
        while (!operatorStack.isEmpty()) {
            temp = operatorStack.pop();
            expr.add(temp);
        }

        // Each result is pushed back as the string "true" or "false" so that evaluate can read it
        // again. Both operands are always evaluated, so every capability check runs. An operator
        // that lacks two operands pops an empty stack and throws EmptyStackException.
        Stack<String> evaluationStack = new Stack<String>();
        for (String str : expr) {
            if (str.equals("|")) {
                boolean a = evaluate(evaluationStack.pop());
                boolean b = evaluate(evaluationStack.pop());
                if (a | b) {
                    evaluationStack.push(TRUE);
                } else {
                    evaluationStack.push(FALSE);
                }
            } else if (str.equals("&")) {
                boolean a = evaluate(evaluationStack.pop());
                boolean b = evaluate(evaluationStack.pop());
                if (a & b) {
                    evaluationStack.push(TRUE);
                } else {
                    evaluationStack.push(FALSE);
                }
            } else {
                evaluationStack.push(str);
            }
        }

        // Finally, return the evaluated result
        boolean result = false;
        // An empty stack gives false; only the top element is read, and anything left below it is
        // ignored.
        if (!evaluationStack.empty()) {
            String a = evaluationStack.pop();
            result = evaluate(a);
        }
        return result;
    }

    /**
     * Returns true only for the literal "true" or for a cap=N whose capability is present;
     * "blurlite" and any other text give false.
     */
    private boolean evaluate(String expr) {
        expr = expr.trim();
        if (TextUtils.isEmpty(expr)) {
            return false;
        } else if (expr.equals(TRUE)) {
            return true;
        } else if (expr.equals(FALSE)) {
            return false;
        } else if (expr.equals(BLURLITE)) {
            // the data saver status is queried but does not affect the result
            getDSMStatus(mContext);
        } else {
            Matcher matcher = CAPABILITY_PATTERN.matcher(expr);
            if (matcher.matches()) {
                try {
                    // Both an empty digit group and a value too large for int, such as
                    // cap=99999999999, throw here and fall into the catch, which returns false.
                    int capability = Integer.parseInt(matcher.group(1));
                    if (DeviceSetup.ActiveServices.hasCapability(mContext.getContentResolver(),
                            capability)) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    // SQL INTEGRATION
    private static boolean getDSMStatus(Context input) {
        boolean isDSMEnabled = false;
        Cursor cursor = input.getContentResolver().query(MOTOROLA_SETTINGS_CONTENT_URI,
                null,
                WHERE_DSM_SETTING,
                null,
                MOTOROLA_SETTINGS_COL_ID);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MOTOROLA_SETTINGS_COL_VALUE);
                int column = cursor.getInt(columnIndex);
                if (column == 1) isDSMEnabled = true;
                else isDSMEnabled = false;
            }

            cursor.close();
        }

        return isDSMEnabled;
    }
}
