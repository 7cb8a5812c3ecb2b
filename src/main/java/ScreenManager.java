/*
 * Shows text box, confirmation and information screens over the game canvas and returns to the
 * canvas when their commands are chosen. The open screen is kept in a field, and a null value in
 * that field means the screen is closed. Saved canvas state is a single record in a record store,
 * read by loadState and rewritten by saveState. saveFile writes a byte array to a file through the
 * file connection API and reports the outcome on an info or error screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Owns the pop-up screens shown over the game canvas, plus saved state, files, calls and links.
 * Only one of textBox, confirmForm or infoForm is expected to be non-null while its screen is
 * showing.
 */
public class ScreenManager implements CommandListener
{
	private Main midlet;
	private SimonCanvas parentScreen;

	/**
	 * True: the JSR-75 FileConnection API is available
	 * False: the JSR-75 FileConnection API is not available
	 */
	public boolean fileApiAvailable;

	/**
	 * Name of the store that loadState and saveState open, creating it if absent; the state lives
	 * in record ID 1.
	 */
	public String recordStoreName;

	TextBox textBox;
	Form confirmForm;
	Form infoForm;
	Form alertForm;
	Command okCommand;
	/**
	 * Replaced by the show methods. commandAction compares the incoming Command against these by
	 * identity, so only the most recently created ones are recognized.
	 */
	Command cancelCommand;

///////////////////////////////////////////////////////////////////////////////
	public ScreenManager(Main m, SimonCanvas s)
	{
		midlet = m;
		parentScreen = s;

		recordStoreName = "rms_name";
		fileApiAvailable = true;

		try {
			// Looks the class up by name, so a device without the file API leaves fileApiAvailable
			// false.
			Class.forName("javax.microedition.io.file.FileConnection");
		} catch (ClassNotFoundException cnfe) {
			fileApiAvailable = false;
		}
	}


///////////////////////////////////////////////////////////////////////////////
	public final void commandAction(Command c, Displayable d)
	{
		// The checks go in order textBox, confirmForm, infoForm, so if two are left set, only
		// the first one gets its commands handled. Clearing the field is what marks that screen as
		// closed.
		if (textBox != null) {
			// OK and Cancel act the same: both go back to the canvas, and commandAction does not
			// read the entered text.
			if (c == okCommand) {
				Display.getDisplay(midlet).setCurrent(parentScreen);
				textBox = null;
			}

			if (c == cancelCommand) {
				Display.getDisplay(midlet).setCurrent(parentScreen);
				textBox = null;
			}
		} else
			if (confirmForm != null) {
				// Both choices only close the form, and which one was picked is not recorded.
				if (c == okCommand) {
					Display.getDisplay(midlet).setCurrent(parentScreen);
					confirmForm = null;
				}

				if (c == cancelCommand) {
					Display.getDisplay(midlet).setCurrent(parentScreen);
					confirmForm = null;
				}
			} else
				if (infoForm != null) {
					// The form built by showInfoForm is stored in infoForm and has only a
					// Cancel command, so only Cancel is checked here.
					if (c == cancelCommand) {
						Display.getDisplay(midlet).setCurrent(parentScreen);
						infoForm = null;
					}
				}
	}

///////////////////////////////////////////////////////////////////////////////
	private final void callNumber(String number)
	{
	    try {
			if (midlet.platformRequest("tel:" + number)) {
				parentScreen.running = false;
				midlet.pauseApp();
			}
	    } catch (ConnectionNotFoundException cnfe) { }
	}

///////////////////////////////////////////////////////////////////////////////
	private final void openUrl(String url)
	{
	    try {
			if (midlet.platformRequest(url)) {
				parentScreen.running = false;
				midlet.pauseApp();
			}

			parentScreen.running = false;
			midlet.pauseApp();
	    } catch (ConnectionNotFoundException cnfe) {
		} catch (SecurityException se) { }
	}

///////////////////////////////////////////////////////////////////////////////
	public void loadState()
	{
		RecordStore rs = null;

		try {
			// The second argument creates the store when missing, so a first run finds zero
			// records and takes the branch that enables all sounds.
			rs = RecordStore.openRecordStore(recordStoreName,true);

			// load saved state
			if (rs.getNumRecords() > 0) {
				// The whole state is one blob in record 1, written by saveState;
				// parentScreen.loadState reads it back from this stream.
				byte[] raw = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(raw);
				DataInputStream dis = new DataInputStream(bais);
				parentScreen.loadState(dis);
				dis.close();
				bais.close();
			} else {
				// initialize
				parentScreen.enableAllSounds();
			}
		} catch (IOException ioe) {
		} catch (RecordStoreException rse) {
		} finally {
			// Closing in finally runs both on success and after the silently ignored IO or record
			// store errors, so the store is not left open.
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException rse) { }
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public void saveState()
	{
		RecordStore rs = null;
		ByteArrayOutputStream baos;
		DataOutputStream dos;

		try {
			rs = RecordStore.openRecordStore(recordStoreName,true);

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// The stream returned by parentScreen.saveState is closed so its bytes are flushed
			// into baos before toByteArray copies them.
			parentScreen.saveState(dos).close();

			byte[] data = baos.toByteArray();
			baos.close();

			// Overwrites record 1 once it exists. On an empty new store addRecord creates the
			// first record, which gets ID 1, the ID loadState reads.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (IOException ioe) {
		} catch (RecordStoreException rse) {
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException rse) { }
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public void showConfirmForm(String title, String message, String detail)
	{
		// The message, a single space and the detail are appended as three separate string items.
		confirmForm = new Form(title);
		confirmForm.append(message);
		confirmForm.append(" ");
		confirmForm.append(detail);

		// New command objects replace the fields, so commandAction recognizes only this form's OK
		// and Cancel.
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);

		confirmForm.addCommand(okCommand);
		confirmForm.addCommand(cancelCommand);

		confirmForm.setCommandListener(this);

		Display.getDisplay(midlet).setCurrent(confirmForm);
	}

///////////////////////////////////////////////////////////////////////////////
	public void showInfoForm(String title, String message, String detail)
	{
		infoForm = new Form(title);
		infoForm.append(message);
		infoForm.append(" ");
		infoForm.append(detail);

		// Only cancelCommand is replaced; okCommand keeps whatever an earlier screen set, and this
		// form offers no OK.
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);

		infoForm.addCommand(cancelCommand);

		infoForm.setCommandListener(this);

		Display.getDisplay(midlet).setCurrent(infoForm);
	}

///////////////////////////////////////////////////////////////////////////////
	private void showAlertForm(String title, String message, String detail)
	{
		alertForm = new Form(title);
		alertForm.append(message);
		alertForm.append(" ");
		alertForm.append(detail);

		Display.getDisplay(midlet).setCurrent(alertForm);
	}

///////////////////////////////////////////////////////////////////////////////
	private final void updateScreen(String alertMessage, int x, int y)
	{
		// show the alert while the screen has the given size, hide it otherwise
		if ((parentScreen.screenWidth == x) &&
			(parentScreen.screenHeight == y)) {

			if (alertForm == null) {
				showAlertForm("",alertMessage,"");
			}
		} else {
			if (alertForm != null) {
				Display.getDisplay(midlet).setCurrent(parentScreen);
				alertForm = null;
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public void showTextBox(String title, String message, int maxLength,
														int constraints)
	{
		// TextBox throws IllegalArgumentException if message is longer than maxLength or does not
		// satisfy constraints.
		textBox = new TextBox(title,message,maxLength,constraints);

		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);

		textBox.addCommand(okCommand);
		textBox.addCommand(cancelCommand);

		textBox.setCommandListener(this);

		Display.getDisplay(midlet).setCurrent(textBox);
	}

///////////////////////////////////////////////////////////////////////////////
	public final boolean saveFile(String filename, byte[] data)
	{
		Connection conn = null;
		OutputStream os = null;
		boolean result = true;
		String message;

		try {
			conn = Connector.open("file:///" + filename,Connector.READ_WRITE);
			FileConnection fc = (FileConnection) conn;

			// A new file is created, and an existing one is truncated to length 0 so no old bytes
			// remain after a shorter write.
			if (!fc.exists()) {
				fc.create();
			} else {
				fc.truncate(0);
			}

			// connections
			os = fc.openOutputStream();
			os.write(data);
			os.flush();

			message = "File path: \"" + filename + "\"";
			// Shown only after write and flush succeed; its Cancel command leads back to the
			// canvas through commandAction.
			showInfoForm("File Saved",message,"");
		} catch (ConnectionNotFoundException cnfe) {
			// Every caught failure returns false, but only an IOException also shows its message
			// in a text box of up to 1000 characters.
			result = false;
		} catch (IOException ioe) {
			showTextBox("Error",ioe.getMessage(),1000,TextField.ANY);
			result = false;
		} catch (IllegalArgumentException iae) {
			result = false;
		} catch (SecurityException se) {
			result = false;
		} finally {
			try {
				// The stream is closed before the connection. A failure here shows an error box
				// but leaves result unchanged.
				if (os != null) os.close();
				if (conn != null) conn.close();
			} catch (Exception e) {
				showTextBox("Error",e.getMessage(),1000,TextField.ANY);
			}
		}

		return result;
	}

}

// EOF
