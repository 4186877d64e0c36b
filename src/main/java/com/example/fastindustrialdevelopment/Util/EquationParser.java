/*
 * Static character-class checks validate or reshape equation text, and tokenize and tokenizeStrict
 * split an expression at operator characters into operand strings. tokenize keeps the numeric
 * literals and tokenizeStrict keeps the non-numeric names. Both tokenizers replace the shared
 * tokens list on each call and return it, so a later call discards what an earlier one stored.
 * getTokens hands out a copy, and the tokenizers loop over such a copy so they can remove entries
 * from tokens inside the loop. Splitting works by cutting out the text between two operator
 * characters, collapsing that span to one space, and rescanning from the start.
 */
package com.example.fastindustrialdevelopment.Util;

import java.util.ArrayList;
import java.util.List;

public class EquationParser {



    // List of string of all tokens parsed from the send string equation.

    public List<String> tokens;



    // Create empty instance of the EquationParser class.

    public EquationParser()
    {
        tokens = new ArrayList<String>();
    }

    // This function verifies if there are illegal characters in the equation. If so, false.
    // It also returns false when the parentheses are not balanced.

    public static boolean isValidExpression(String string)
    {
        // Empty input is rejected before any character is checked.
        if( string.equals("") ) { return false; }
        char ch[] = string.toCharArray();
        int openPCount = 0;
        int closePCount = 0;

        for( int i = 0; i < ch.length; i++ )
        {
            // Characters such as '.', '<' and '>' fall through to the final else, so decimals and
            // comparisons make the whole check return false.
            if(    (ch[i] < '{' && ch[i] > '`')  // a-z variables
                    || (ch[i] < '[' && ch[i] > '@')  // A-Z variables
                    || (ch[i] < ':' && ch[i] > '/')  // 0-9 digits
                    || (ch[i] == '=')                // assignation operator
                    )
            {}
            else if( ch[i] == '(' )
                openPCount++;
            else if( ch[i] == ')' )
                closePCount++;
            else if( (ch[i] == '*') || (ch[i] == '+') || (ch[i] == '-') ||
                    (ch[i] == '/') || (ch[i] == ' ') || (ch[i] == '!') )
            {}
            else
                return false;
        }

        // Only the totals of '(' and ')' are compared, not their order; for example, ")(" gives 1
        // and 1 and returns true.
        if( openPCount == closePCount ) { return true; }

        return false;
    }



    /**
     * Allows no parentheses or arithmetic operators. An empty string returns true here, because
     * the loop never runs.
     */
    public static boolean isSimpleText(String string)
    {
        char ch[] = string.toCharArray();

        for( int i = 0; i < ch.length; i++ )
        {
            if(    (ch[i] < '{' && ch[i] > '`')  // a-z variables
                    || (ch[i] < '[' && ch[i] > '@')  // A-Z variables
                    || (ch[i] < ':' && ch[i] > '/')  // 0-9 digits
                    || (ch[i] < '?' && ch[i] > ';')  // comparison characters <, =, >
                    || (ch[i] == ' ')                // empty space
                    || (ch[i] == '!')                // exclamation point
                    )
            {}
            else
                return false;
        }
        return true;
    }



    public static boolean isWordOrSpaces(String string)
    {
        // Accepts only letters, digits and spaces; empty input returns false.
        if( string.equals("") ) { return false; }
        char ch[] = string.toCharArray();

        for( int i = 0; i < ch.length; i++ )
        {
            if(    (ch[i] < '{' && ch[i] > '`')  // a-z variables
                    || (ch[i] < '[' && ch[i] > '@')  // A-Z variables
                    || (ch[i] < ':' && ch[i] > '/')  // 0-9 digits
                    || (ch[i] == ' ')                // empty space
                    )
            {}
            else
                return false;
        }
        return true;
    }

    /**
     * Returns its argument unchanged; format below does the same.
     */
    public String normalize(String string)
    {

        return string;
    }

    public String format(String string)
    {


        return string;
    }



    /**
     * Replaces each space with ch, but any character other than a letter, digit or space makes the
     * whole result "". For example, ("my var", '_') gives "my_var", while "a-b" gives "".
     */
    public static String replaceSpaces(String string, char ch)
    {
        if( string.equals("") ) { return ""; }
        char arr[] = string.toCharArray();

        for( int i = 0; i < arr.length; i++ )
        {
            if(    (arr[i] < '{' && arr[i] > '`')  // a-z variables
                    || (arr[i] < '[' && arr[i] > '@')  // A-Z variables
                    || (arr[i] < ':' && arr[i] > '/')  // 0-9 digits
                    )
            {}
            else if( arr[i]==' ' )
                arr[i] = ch;
            else
                return "";
        }

        return String.valueOf(arr);
    }


    /**
     * If the whole string parses as a float, its trimmed form is returned as the single token.
     * Otherwise operands are cut out, and only those that parse as floats survive the final
     * filter. Trace for "a+2": the text becomes "a+2/", and the '+' at 1 with the '/' at 3 yield
     * "2" and collapse the text to "a ". Rescanning then finds only the space, so "a " is added as
     * the remainder and later removed as non-numeric, giving ["2"].
     */
    public List<String> tokenize(String string)
    {


        this.tokens = new ArrayList<String>();

        try
        {
            Float.valueOf(string.trim());
            tokens.add(0, string.trim());
            return tokens;
        } catch(Exception e){}

        string = string+"/"; // Trick placed here for the tokenizer be capable to stop in a correct way at the end of the
                             // listed equation.

        char arrChar[] = string.toCharArray();

        int indexToken = 0;                 // keeps record of the next index where the next token must be inserted on 'tokens' list.
        // upPos holds the opening operator of the current span and downPos its closing one;
        // enableAdd is true while an opening operator waits for its partner.
        int upPos = 0;
        int downPos = 0;
        boolean enableAdd = false;

        for( int i = 0; i < string.length(); i++ )
        {
            if ( ( isOperatorChar(arrChar[i]) ) && !enableAdd )
            {
                upPos = i;
                enableAdd = true;
            }
            else if( ( isOperatorChar(arrChar[i]) ) && (enableAdd) )
            {
                downPos = i;
                tokens.add( indexToken++, string.substring(upPos+1, downPos) );
                // The cut span, with both operators, becomes one space so the surrounding operands
                // stay apart. arrChar must be rebuilt because the string's length changed.
                string = string.substring(0, upPos) + " " + string.substring(downPos+1);
                arrChar = string.toCharArray();
                enableAdd = false;

                // Once no separator character is left, the rest is a single operand, so it is
                // stored and the scan ends.
                if ((!string.contains("+")) && (!string.contains("-"))
                        && (!string.contains("*")) && (!string.contains("/"))
                        && (!string.contains(" ")) && (!string.contains("="))
                        && (!string.contains("<")) && (!string.contains(">"))
                        && (!string.contains("("))  && (!string.contains(")")) )
                {
                    if( string.isEmpty() == false )
                    {
                        tokens.add( indexToken++, string );
                    }
                    string = "";
                    break;
                }

                // The scan restarts from index 0, because every position after the cut has
                // shifted.
                i = -1;
            }
        }

        // Text still left when the scan runs out, which can include a trailing separator, becomes
        // the last token.
        if( string.isEmpty() == false )
        {
            tokens.add( indexToken, string );
        }

        // Looping over the getTokens copy lets tokens.remove run without disturbing the loop.
        // remove(Object) drops one matching entry per pass, so duplicates are removed one by one.
        for( String str : getTokens() )
        {
            try
            {
                float f = Float.valueOf(str);
            } catch( Exception e ) { tokens.remove(str); }
        }

        return tokens;
    }


    /**
     * Marks the characters that split operands; unlike countOperators, this set also includes
     * parentheses and space.
     */
    private static boolean isOperatorChar(char c)
    {
        switch( c )
        {
            case '+': return true;
            case '-': return true;
            case '/': return true;
            case '*': return true;
            case '(': return true;
            case ')': return true;
            case ' ': return true;
            case '=': return true;
            case '<': return true;
            case '>': return true;
            case '!': return true;
            default: return false;
        }
    }


    /**
     * Counts '!', arithmetic and comparison characters and ignores parentheses and spaces; for
     * example, "a<=b+1" returns 3.
     */
    public int countOperators(String string)
    {
        char arrChar[] = string.trim().toCharArray();
        int count = 0;
        for( int i = 0; i < arrChar.length; i++ )
        {
            if( (arrChar[i]=='!') || (arrChar[i]=='+') || (arrChar[i]=='-') || (arrChar[i]=='*') ||
                    (arrChar[i]=='/') || (arrChar[i]=='<') || (arrChar[i]=='>') || (arrChar[i]=='=') )
            {
                count++;
            }
        }

        return count;
    }


    /**
     * Returns a copy, so changes made by a caller don't reach tokens.
     */
    public List<String> getTokens()
    {
        return new ArrayList<String>(tokens);
    }

    /**
     * Cuts the same way as tokenize, but the filter is inverted: numeric and empty tokens are
     * dropped, which leaves names, and a fully numeric input returns an empty list. Trace for
     * "a++b": the adjacent '+' signs give "", then "b", then the remainder "a ". The empty token
     * is removed, giving ["b", "a "].
     */
    public List<String> tokenizeStrict(String string)
    {
        this.tokens = new ArrayList<String>();

        try
        {
            Float.valueOf(string.trim());
            return tokens;
        } catch(Exception e){}

        string = string+"/";

        char arrChar[] = string.toCharArray();

        int indexToken = 0;                 // keeps record of the next index where the next token must be inserted on 'tokens' list.
        int upPos = 0;
        int downPos = 0;
        boolean enableAdd = false;

        for( int i = 0; i < string.length(); i++ )
        {
            if ( ( isOperatorChar(arrChar[i]) ) && !enableAdd )
            {
                upPos = i;
                enableAdd = true;
            }
            else if( ( isOperatorChar(arrChar[i]) ) && (enableAdd) )
            {
                downPos = i;
                tokens.add( indexToken++, string.substring(upPos+1, downPos) );
                string = string.substring(0, upPos) + " " + string.substring(downPos+1);
                arrChar = string.toCharArray();
                enableAdd = false;

                if ((!string.contains("!")) && (!string.contains("+"))
                        && (!string.contains("-"))  && (!string.contains("*"))
                        && (!string.contains("/"))  && (!string.contains(" "))
                        && (!string.contains("=")) && (!string.contains("<"))
                        && (!string.contains(">")) && (!string.contains("("))
                        && (!string.contains(")")) )
                {
                    if( string.isEmpty() == false )
                    {
                        tokens.add( indexToken++, string );
                    }
                    string = "";
                    break;
                }

                i = -1;
            }
        }

        if( string.isEmpty() == false )
        {
            tokens.add( indexToken, string );
        }

        for( String str : getTokens() )
        {
            try
            {
                // A successful parse marks a numeric literal, which this variant discards.
                float f = Float.valueOf(str);
                tokens.remove(str);
            } catch( Exception e )
            {
                if( str.isEmpty() )
                {
                    tokens.remove(str);
                }
            }
        }

        for( String str : getTokens() ) { System.out.println(str); }

        return tokens;
    }

}
