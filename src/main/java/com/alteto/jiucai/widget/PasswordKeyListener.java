/*
 * Limits typing to ASCII letters, digits and the listed punctuation, while reporting a plain text
 * input type to the keyboard.
 */
package com.alteto.jiucai.widget;

import android.annotation.SuppressLint;
import android.text.method.DigitsKeyListener;

public class PasswordKeyListener extends DigitsKeyListener {  
	@Override  
	public int getInputType() {  
        return android.text.InputType.TYPE_CLASS_TEXT  ;  
	}  
	@Override  
	@SuppressLint("DefaultLocale")  
	protected char[] getAcceptedChars() {  
	    String words="qwertyuiopasdfghjklzxcvbnm";  
	    // Appending the uppercase copy gives all 52 letters.
	    words+=words.toUpperCase();  
	    words="~!@#$%^&*()_+`1234567890-=[]\\;',./{}|:\"<>?"+words;  
		return words.toCharArray();  
	}
}
