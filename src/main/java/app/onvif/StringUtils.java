/*
 * Collects static helpers that share no state: tables that turn small integer codes into names,
 * parsers for some of those names, keyboard focus wiring for text fields, a logger level check, a
 * non-recursive tree walk that copes with changes made by its visitor, view visibility state
 * conversions, and string-building shortcuts. oauthErrorName and parseErrorType use the same
 * numbering, as do visibilityName, applyVisibility and visibilityToState.
 */
package app.onvif;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

import com.sun.mail.util.PropUtil;

import checks.Preconditions;
import org.slf4j.Logger;
import traversal.TreeVisitor;
import tree.TreeGroup;
import tree.TreeNode;

import java.util.ArrayList;
import java.util.Properties;

public abstract class StringUtils {
    /**
     * Maps codes 1 to 42 to FTP command words in alphabetical order, so 6 gives CWD; any other
     * code reaches throw null, which throws a NullPointerException.
     */
    public static String ftpCommandName(int type) {
        switch (type) {
            case 1: return "ABOR";
            case 2: return "ACCT";
            case 3: return "ALLO";
            case 4: return "APPE";
            case 5: return "CDUP";
            case 6: return "CWD";
            case 7: return "DELE";
            case 8: return "EPRT";
            case 9: return "EPSV";
            case 10: return "FEAT";
            case 11: return "HELP";
            case 12: return "LIST";
            case 13: return "MDTM";
            case 14: return "MFMT";
            case 15: return "MKD";
            case 16: return "MLSD";
            case 17: return "MLST";
            case 18: return "MODE";
            case 19: return "NLST";
            case 20: return "NOOP";
            case 21: return "OPTS";
            case 22: return "PASS";
            case 23: return "PASV";
            case 24: return "PORT";
            case 25: return "PWD";
            case 26: return "QUIT";
            case 27: return "REIN";
            case 28: return "REST";
            case 29: return "RETR";
            case 30: return "RMD";
            case 31: return "RNFR";
            case 32: return "RNTO";
            case 33: return "SITE";
            case 34: return "SIZE";
            case 35: return "SMNT";
            case 36: return "STAT";
            case 37: return "STOR";
            case 38: return "STOU";
            case 39: return "STRU";
            case 40: return "SYST";
            case 41: return "TYPE";
            case 42: return "USER";
        }
        throw null;
    }

    /**
     * Uses the same numbering as parseErrorType, so a parsed code turns back into its name; codes
     * outside 1 to 6 throw a NullPointerException.
     */
    public static String oauthErrorName(int type) {
        switch (type) {
            case 1: return "INVALID_CLIENT";
            case 2: return "INVALID_GRANT";
            case 3: return "INVALID_REQUEST";
            case 4: return "INVALID_SCOPE";
            case 5: return "UNAUTHORIZED_CLIENT";
            case 6: return "UNSUPPORTED_GRANT_TYPE";
        }
        throw null;
    }

    /**
     * Unlike the throwing tables, an unknown code here yields the text "null", not a null
     * reference.
     */
    public static String tokenTypeName(int type) {
        switch (type) {
            case 1: return "BEGIN_ARRAY";
            case 2: return "END_ARRAY";
            case 3: return "BEGIN_OBJECT";
            case 4: return "END_OBJECT";
            case 5: return "NAME";
            case 6: return "STRING";
            case 7: return "NUMBER";
            case 8: return "BOOLEAN";
            case 9: return "NULL";
            case 10: return "END_DOCUMENT";
        }
        return "null";
    }

    /**
     * Codes 1 to 7 are named; anything else gives the text "null".
     */
    public static String xmlEventName(int type) {
        switch (type) {
            case 1: return "Doctype";
            case 2: return "StartTag";
            case 3: return "EndTag";
            case 4: return "Comment";
            case 5: return "Character";
            case 6: return "XmlDecl";
            case 7: return "EOF";
        }
        return "null";
    }

    /**
     * Codes 1 to 4 are named; any other code throws a NullPointerException.
     */
    public static String grantTypeName(int type) {
        switch (type) {
            case 1: return "AUTHORIZATION_CODE";
            case 2: return "CLIENT_CREDENTIALS";
            case 3: return "PASSWORD";
            case 4: return "REFRESH_TOKEN";
        }
        throw null;
    }

    public static void attachFocusClear(EditText... editTextArr) {
        // With no fields there is nothing to listen to and no first field to focus.
        if (editTextArr.length == 0) {
            return;
        }
        // Leaving the last of the fields hides the keyboard.
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            // The check runs on every focus change; if focus moved to another of the given fields,
            // one of them still has it and the keyboard stays up.
            for (EditText editText : editTextArr) {
                if (editText.hasFocus()) return;
            }
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                    v.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            // getSystemService may return null, so the hide call is guarded.
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        };
        // One listener instance is shared, so every field runs the same check over the whole
        // array.
        for (EditText editText : editTextArr) {
            editText.setOnFocusChangeListener(focusListener);
        }
        View view = editTextArr[0];
        // Focus and the keyboard are requested on the first field 100 ms later through the view's
        // message queue, not during this call.
        view.postDelayed(() -> com.google.android.material.internal.ViewUtils.requestFocusAndShowKeyboard(view), 100L);
    }

    /**
     * Matches the six names exactly and case-sensitively; for example "INVALID_SCOPE" gives 4.
     * Null throws a NullPointerException, and an unknown name throws an IllegalArgumentException
     * carrying that name.
     */
    public static int parseErrorType(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        if (str.equals("INVALID_CLIENT")) {
            return 1;
        }
        if (str.equals("INVALID_GRANT")) {
            return 2;
        }
        if (str.equals("INVALID_REQUEST")) {
            return 3;
        }
        if (str.equals("INVALID_SCOPE")) {
            return 4;
        }
        if (str.equals("UNAUTHORIZED_CLIENT")) {
            return 5;
        }
        if (str.equals("UNSUPPORTED_GRANT_TYPE")) {
            return 6;
        }
        throw new IllegalArgumentException("No enum constant com.microsoft.services.msa.OAuth.ErrorType.".concat(str));
    }

    /**
     * Only the exact text "BEARER" is accepted and maps to 1; this is not the numbering of
     * tokenTypeName, where 1 is BEGIN_ARRAY.
     */
    public static int parseTokenType(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        if (str.equals("BEARER")) {
            return 1;
        }
        throw new IllegalArgumentException("No enum constant com.microsoft.services.msa.OAuth.TokenType.".concat(str));
    }

    /**
     * Codes 1 to 3 give NONE, ADDING and REMOVING; anything else gives the text "null".
     */
    public static String changeTypeName(int type) {
        if (type == 1) return "NONE";
        if (type == 2) return "ADDING";
        if (type != 3) return "null";
        return "REMOVING";
    }

    /**
     * Converts the level code to a numeric level, then asks the logger whether that level is
     * enabled; for example, code 3 becomes 20 and returns isInfoEnabled(). Codes outside 1 to 5
     * throw a NullPointerException in the first switch.
     */
    public static boolean logAtLevel(Logger levelLogger, int i) {
        int levelValue;
        switch (i) {
            case 1:
                levelValue = 40;
                break;
            case 2:
                levelValue = 30;
                break;
            case 3:
                levelValue = 20;
                break;
            case 4:
                levelValue = 10;
                break;
            case 5:
                levelValue = 0;
                break;
            default:
                throw null;
        }
        switch (levelValue) {
            case 0:
                return levelLogger.isTraceEnabled();
            case 10:
                return levelLogger.isDebugEnabled();
            case 20:
                return levelLogger.isInfoEnabled();
            case 30:
                return levelLogger.isWarnEnabled();
            case 40:
                return levelLogger.isErrorEnabled();
            default:
                String str = "null";
                if (i == 1) {
                    str = "ERROR";
                } else if (i == 2) {
                    str = "WARN";
                } else if (i == 3) {
                    str = "INFO";
                } else if (i == 4) {
                    str = "DEBUG";
                } else if (i == 5) {
                    str = "TRACE";
                }
                throw new IllegalArgumentException("Level [" + str + "] not recognized.");
        }
    }

    /**
     * Visits rootNode and its descendants depth first without recursion, calling enter on the way
     * down and leave once a node's subtree is done, with depth 0 for the root. The visitor may
     * detach or replace the node it is entering, and the walk then goes on from the replacement or
     * from the next node in order.
     */
    public static void walkTree(TreeVisitor treeVisitor, TreeNode rootNode) {
        Preconditions.notNull(rootNode);
        TreeNode currentNode = rootNode;
        int depth = 0;
        while (currentNode != null) {
            // Parent, child count and next sibling are read before enter, because the visitor may
            // change the tree and these values are needed to tell what it did.
            TreeGroup parent = currentNode.parent;
            int size = parent != null ? parent.childNodes.size() : 0;
            TreeNode next = currentNode.nextSibling();
            treeVisitor.enter(depth, currentNode);
            if (parent != null && currentNode.parent == null) {
                // the visitor detached the current node from its parent
                if (size == parent.childNodes.size()) {
                    // it was replaced in place, so visit the replacement
                    int index = currentNode.siblingIndex();
                    // Takes the node that now sits at that index in the former parent and visits
                    // it from the top of the loop, at the same depth.
                    currentNode = (TreeNode) ((ArrayList) parent.children()).get(index);
                    continue;
                }
                // The removed node was the last child: climb through its ancestors, calling leave
                // on each, until one has a next sibling, the root is reached, or there are no more
                // parents.
                if (next == null) {
                    while (true) {
                        depth--;
                        treeVisitor.leave(depth, parent);
                        if (parent != rootNode) {
                            if (parent.nextSibling() != null) {
                                currentNode = parent.nextSibling();
                                break;
                            }
                            parent = parent.parent;
                            if (parent != null) {
                                continue;
                            }
                        }
                        currentNode = parent;
                        break;
                    }
                    // The walk stops once the climb has reached the root or run out of parents.
                    if (currentNode != rootNode && currentNode != null) {
                        continue;
                    }
                    return;
                }
                // The node was removed and the parent shrank, so the saved next sibling is the
                // node to visit.
                currentNode = next;
                continue;
            }
            // Descends into the first child; that child's enter comes on the next pass.
            if (currentNode.childCount() > 0) {
                currentNode = (TreeNode) currentNode.children().get(0);
                depth++;
                continue;
            }
            // A leaf with no next sibling closes its own subtree and then each ancestor's while
            // climbing, stopping at depth 0 or at a node that has a next sibling.
            for (; currentNode.nextSibling() == null && depth > 0; currentNode = currentNode.parent, depth--) {
                treeVisitor.leave(depth, currentNode);
            }
            // Leaves the node that has a next sibling, or the node reached at depth 0.
            treeVisitor.leave(depth, currentNode);
            // Reaching the root ends the walk, so the root's own siblings are never visited.
            if (currentNode == rootNode) {
                break;
            }
            currentNode = currentNode.nextSibling();
        }
    }

    /**
     * Names the state codes used by applyVisibility and visibilityToState; unknown codes give the
     * text "null".
     */
    public static String visibilityName(int type) {
        if (type == 1) return "REMOVED";
        if (type == 2) return "VISIBLE";
        if (type == 3) return "GONE";
        if (type != 4) return "null";
        return "INVISIBLE";
    }

    public static final void applyVisibility(View view, int i) {
        // State codes 1 to 4 are the ordinals 0 to 3.
        int c = i - 1;
        // REMOVED detaches the view from its parent if it has one; the view's own visibility
        // setting is left as it was.
        if (c == 0) {
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if (viewGroup != null) {
                if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Removing view " + view + " from container " + viewGroup);
                }
                viewGroup.removeView(view);
                return;
            }
            return;
        }
        if (c == 1) {
            if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
            }
            // 0, 8 and 4 in these calls are View.VISIBLE, View.GONE and View.INVISIBLE.
            view.setVisibility(0);
            return;
        }
        if (c == 2) {
            if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
            }
            view.setVisibility(8);
            return;
        }
        // Codes outside 1 to 4 change nothing.
        if (c != 3) {
            return;
        }
        if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
            Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
        }
        view.setVisibility(4);
    }

    /**
     * Reverses applyVisibility for the three visibility values, so View.GONE (8) gives 3; REMOVED
     * (1) is never returned.
     */
    public static int visibilityToState(int visibility) {
        if (visibility != 0) {
            if (visibility != 4) {
                if (visibility != 8) {
                    throw new IllegalArgumentException("Unknown visibility " + visibility);
                }
                return 3; // GONE
            }
            return 4; // INVISIBLE
        }
        return 2; // VISIBLE
    }

    public static int getEffectiveState(View view) {
        // A view that is VISIBLE but fully transparent counts as INVISIBLE (4). For example, alpha
        // 0 with visibility 0 gives 4, while alpha 0.5 with visibility 0 gives 2.
        return (view.getAlpha() == 0.0f && view.getVisibility() == 0) ? 4 : visibilityToState(view.getVisibility());
    }

    public static float lerpScaled(float value, float offset, float scale, float base) {
        // Shifts value by offset, scales it, then adds base: value 5, offset 1, scale 2 and base 3
        // give 11.
        return ((value - offset) * scale) + base;
    }

    public static Object getFromEnd(ArrayList list, int offset) {
        // offset counts back from the end, so 1 gives the last element; 0, or a value above the
        // size, throws an IndexOutOfBoundsException.
        return list.get(list.size() - offset);
    }

    public static String appendInt(int value, String prefix) {
        // The number goes after the prefix, whatever the argument order: appendInt(7, "id=") gives
        // "id=7".
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        // The fragment is appended through its toString; a null fragment adds the text "null".
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static String concat2(String first, String second) {
        return first + second;
    }

    public static String concat3(String prefix, String middle, String suffix) {
        return new StringBuilder(prefix).append(middle).append(suffix).toString();
    }

    public static String appendIntAndString(StringBuilder sb, int i, String str2) {
        // Appends to the caller's builder, which stays changed, and the result includes anything
        // the builder already held.
        sb.append(i);
        sb.append(str2);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String str1, String str2) {
        sb.append(str1);
        sb.append(str2);
        return sb.toString();
    }

    public static StringBuilder newBuilder2(String str0, String str1) {
        // Starts from an empty builder, so a null str0 is appended as "null"; newBuilder3 passes
        // str0 to the constructor instead, which throws a NullPointerException for null.
        return new StringBuilder().append(str0).append(str1);
    }

    public static StringBuilder newBuilder3(String str0, String str1, String str2) {
        return new StringBuilder(str0).append(str1).append(str2);
    }

    public static void checkNotZero(int value, String paramName) {
        // Only zero is rejected; any other int, negatives included, passes.
        if (value == 0) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
        }
    }

    public static void checkNotNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    public static boolean getBooleanProperty(String prefix, String fullName, String suffix, Properties props, boolean defaultValue) {
        // The property key is prefix, fullName and suffix joined in that order, and it is looked
        // up through PropUtil with defaultValue as the fallback.
        return PropUtil.getBooleanProperty(props, new StringBuilder(prefix).append(fullName).append(suffix).toString(), defaultValue);
    }

    public static String concat3Plain(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Joins all five in order; any null argument appears as the text "null".
     */
    public static String concat(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }
}
