/*
 * Attaches text watchers to input fields that show or hide a companion unit label, swap the hint,
 * and optionally mask the entered value behind a "**" placeholder according to a stored
 * preference, then notify a no-argument callback. Each watcher helper calls addTextChangedListener
 * on every call, so calling one twice on the same field stacks two watchers. A separate helper
 * forwards clicks on a container to its field. Three switch-based mappers translate the seven
 * alcohol unit labels to and from short codes.
 */
package com.tornevex.ketoscanmini.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;

public class TextUtil {

    /**
     * The callback carries no arguments, so a receiver has to read the field itself to learn the
     * new text.
     */
    public interface TextChangedListener {
        public void afterTextChanged();
    }

    /**
     * Plain forwarding watcher: the callback runs after every edit, including text set from code,
     * and a null listener turns the watcher into a no-op.
     */
    public static void textChangeListener(EditText editText, final TextChangedListener textChangedListener) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (textChangedListener != null) {
                    textChangedListener.afterTextChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    public static void textChangeListenerForUnit(EditText editText, final TextView textView, final TextChangedListener textChangedListener) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a field holding only spaces counts as empty and the
                // label is hidden.
                String str = editText.getText().toString().trim();
                try {
                    if (str.length() > 0) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                    // The callback runs after the visibility update, so the listener sees the
                    // label already in its new state; any exception inside the try ends the
                    // handler and the callback is skipped.
                    if (textChangedListener != null) {
                        textChangedListener.afterTextChanged();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * The hint is a string resource id passed to setHint(int); it is shown only while the field is
     * empty.
     */
    public static void textChangeListenerForUnit(final EditText editText, final TextView textView, final int hint, final TextChangedListener textChangedListener) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                try {
                    // Before the first character goes into an empty field the hint is cleared;
                    // afterTextChanged puts it back if the field ends up empty again.
                    if (editText.getText().toString().length() == 0) {
                        editText.setHint("");
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String str = editText.getText().toString().trim();
                    if (str.length() > 0) {
                        textView.setVisibility(View.VISIBLE);
                        editText.setHint("");
                    } else {
                        textView.setVisibility(View.GONE);
                        editText.setHint(hint);
                    }
                    if (textChangedListener != null) {
                        textChangedListener.afterTextChanged();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * This overload adds masking: when getWeightShow returns false, the input is made INVISIBLE,
     * keeping its layout space, and dummyTv shows a placeholder in its place.
     */
    public static void textChangeListenerForUnit(final EditText editText, final TextView dummyTv, final TextView textView, final int hint, final TextChangedListener textChangedListener) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                try {
                    // Before the edit, an empty field always shows the real input; a non-empty one
                    // shows the input or the placeholder according to the stored preference.
                    if (editText.getText().toString().length() == 0) {
                        editText.setVisibility(View.VISIBLE);
                        editText.setHint("");
                        dummyTv.setVisibility(View.INVISIBLE);
                    } else {
                        // A true preference reveals the input and hides the placeholder.
                        if (SharedPreferenceHelper.getWeightShow(editText.getContext())) {
                            editText.setVisibility(View.VISIBLE);
                            dummyTv.setVisibility(View.INVISIBLE);
                        } else {
                            editText.setVisibility(View.INVISIBLE);
                            dummyTv.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = editText.getText().toString().trim();
                if (str.length() > 0) {
                    if (SharedPreferenceHelper.getWeightShow(editText.getContext())) {
                        dummyTv.setVisibility(View.GONE);
                        editText.setVisibility(View.VISIBLE);
                    } else {
                        // value hidden: show a masked placeholder instead of the input
                        editText.setVisibility(View.INVISIBLE);
                        dummyTv.setVisibility(View.VISIBLE);
                        // The placeholder is always "**", whatever the length of the entered
                        // value.
                        dummyTv.setText("**");
                    }
                    // The unit label is shown for any non-empty value, whether it is masked or
                    // not.
                    textView.setVisibility(View.VISIBLE);
                } else {
                    // Empty text always brings the input back into view so the user can type
                    // again, clears the placeholder and restores the hint.
                    editText.setVisibility(View.VISIBLE);
                    dummyTv.setText("");
                    textView.setVisibility(View.GONE);
                    editText.setHint(hint);
                }
                // Unlike the other overloads, this handler has no try/catch, so an exception from
                // the preference lookup reaches the caller instead of being swallowed.
                if (textChangedListener != null) {
                    textChangedListener.afterTextChanged();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * Clicking the container moves focus to the field inside it, so the whole row acts as a tap
     * target.
     */
    public static void onClickEditTextRange(LinearLayout ll, final EditText editText) {
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (editText.getText().toString().length() > 0) {
                        editText.requestFocus(editText.getText().toString().length() - 1);
                    } else {
                        editText.requestFocus();
                    }
                } catch (Exception e) {
                }
                // The logged value is the text length minus one, so an empty field logs -1.
                MyLog.log("TextUtil", "onClickEditTextRange:editText.length: " + (editText.getText().toString().length() - 1));
            }
        });
    }

    /**
     * Maps a label to "unit0" through "unit6"; a string matching no case is returned unchanged,
     * and a null argument throws NullPointerException because switch on a String dereferences it.
     */
    public static String alcounit_to_num(String unit) {
        String unitString = unit;

        switch (unitString) {
            case "g/L":
                unitString = "unit0";
                break;
            case "‰":
                unitString = "unit1";
                break;
            case "%BAC":
                unitString = "unit2";
                break;
            case "mg/L":
                unitString = "unit3";
                break;
            case "mg/100mL":
                unitString = "unit4";
                break;
            case "ug/L":
                unitString = "unit5";
                break;
            case "ug/100mL":
                unitString = "unit6";
                break;
        }

        return unitString;
    }

    /**
     * Maps a label to a two-digit code, for example "mg/L" gives "03"; an unrecognised label gives
     * an empty string rather than echoing the input.
     */
    public static String alcounit_to_znum(String unit) {
        String unitString = "";

        switch (unit) {
            case "g/L":
                unitString = "00";
                break;
            case "‰":
                unitString = "01";
                break;
            case "%BAC":
                unitString = "02";
                break;
            case "mg/L":
                unitString = "03";
                break;
            case "mg/100mL":
                unitString = "04";
                break;
            case "ug/L":
                unitString = "05";
                break;
            case "ug/100mL":
                unitString = "06";
                break;
        }

        return unitString;
    }

    /**
     * Reverses alcounit_to_num: "unit3" gives "mg/L", so a label sent through both methods comes
     * back unchanged, and so does any string matching no case.
     */
    public static String num_to_alcounit(String num) {
        String numString = num;

        switch (numString) {
            case "unit0":
                numString = "g/L";
                break;
            case "unit1":
                numString = "‰";
                break;
            case "unit2":
                numString = "%BAC";
                break;
            case "unit3":
                numString = "mg/L";
                break;
            case "unit4":
                numString = "mg/100mL";
                break;
            case "unit5":
                numString = "ug/L";
                break;
            case "unit6":
                numString = "ug/100mL";
                break;
        }

        return numString;
    }
}
