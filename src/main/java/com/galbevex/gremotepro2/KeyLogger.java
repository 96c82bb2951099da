package com.galbevex.gremotepro2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;

/**
 * EditText that forwards key events as what 75 and committed text as what 76 to mHandler.
 * setHendler must be called before any input arrives.
 */
public class KeyLogger extends EditText{
	

    public KeyLogger(Context context, AttributeSet attrs) { 
        super(context, attrs);     
	}

    Handler mHandler;
    boolean mHwKeyboardOpened;

    /**
     * Keys still forwarded while a hardware keyboard is open.
     */
    private boolean isAllowedKey(int KeyCode) {
    	switch (KeyCode) {
	    	case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_BACK:
	    		return true;
    	}
    	return false;    	
    }
    
    public void setHwKeyboardOpened (boolean opened) {
    	mHwKeyboardOpened = opened;    	
    }
    
    private void sendKeyMessage(KeyEvent event) {
			// With a hardware keyboard open, only the keys above are forwarded. Otherwise every
			// event goes out, both down and up.
			if ((!mHwKeyboardOpened) || isAllowedKey(event.getKeyCode())) {
	            Message msg = new Message();
	            msg.what = 75;
	            msg.obj = event;
	            mHandler.sendMessage(msg);			
			}
		
    }
    
    private void sendStringMessage(String text) {
    	Message msg = new Message();
        msg.what = 76;
        msg.obj = text;
        mHandler.sendMessage(msg);        
    }

    public void setHendler(Handler h) {
    	mHandler = h;
    }

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {     	
    	sendKeyMessage(event);
    	// The key is forwarded first, then still handled by the EditText itself.
    	return super.onKeyDown(keyCode,event);
    } 
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	sendKeyMessage(event);
    	
    	return super.onKeyUp(keyCode,event);
    }     
    
    /**
     * Built once and reused. Nearly every call returns false or null, so the soft keyboard never
     * edits this view; its input only reaches mHandler.
     */
    @Override
    public InputConnection  onCreateInputConnection (EditorInfo outAttrs) {
    	if (ic == null) {
    		ic = new InputConnection  () {

				@Override
				public boolean setSelection(int start, int end) {
					return false;
				}

				@Override
				public boolean setComposingText(CharSequence text,
						int newCursorPosition) {
					return false;
				}

				@Override
				public boolean sendKeyEvent(KeyEvent event) {										
					sendKeyMessage(event);					
					return false;
				}

				@Override
				public boolean reportFullscreenMode(boolean enabled) {
					return false;
				}

				@Override
				public boolean performPrivateCommand(String action, Bundle data) {					
					return false;
				}

				// Any editor action becomes an Enter down/up pair.
				@Override
				public boolean performEditorAction(int editorAction) {					
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
				    KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
				    sendKeyMessage(keyEvent);	
				    sendKeyMessage(keyEventUp);					
					return false;
				}

				@Override
				public boolean performContextMenuAction(int id) {
					return false;
				}

				@Override
				public CharSequence getTextBeforeCursor(int n, int flags) {
					return null;
				}

				@Override
				public CharSequence getTextAfterCursor(int n, int flags) {
					return null;
				}

				@Override
				public ExtractedText getExtractedText(
						ExtractedTextRequest request, int flags) {
					return null;
				}

				@Override
				public int getCursorCapsMode(int reqModes) {
					return 0;
				}

				@Override
				public boolean finishComposingText() {
					return false;
				}

				@Override
				public boolean endBatchEdit() {
					return false;
				}

				// Any delete request, whatever its lengths, becomes a single Del down/up pair.
				@Override
				public boolean deleteSurroundingText(int leftLength,
						int rightLength) {					
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				    KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
				    sendKeyMessage(keyEvent);	
				    sendKeyMessage(keyEventUp);					
					return false;
				}

				// Committed text goes out as one string, not as separate key events.
				@Override
				public boolean commitText(CharSequence text,
						int newCursorPosition) {										
					sendStringMessage(String.format("%s", text));
					return false;
				}

				@Override
				public boolean commitCompletion(CompletionInfo text) {				
					return false;
				}

				@Override
				public boolean clearMetaKeyStates(int states) {
					return false;
				}

				@Override
				public boolean beginBatchEdit() {
					return false;
				}

				@Override
				public CharSequence getSelectedText(int arg0) { return null; }

				@Override
				public boolean setComposingRegion(int arg0, int arg1) { return false; }

				@Override
				public boolean commitCorrection(CorrectionInfo correctionInfo) { return false; }

				@Override
				public boolean requestCursorUpdates(int cursorUpdateMode) { return false; }

				@Override
				public Handler getHandler() { return null; }

				@Override
				public void closeConnection() { }

				@Override
				public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) { return false; }

				@Override
				public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) { return false; }
    			
    		};
    	}
    	return ic;
    }
    
    InputConnection ic = null;
}
