/*
 * Lets the user browse the phone's file system, open a Java .class file, edit the text of its
 * string constants and write the class back with those texts replaced. The constructor picks one
 * of three file APIs by probing for their classes, and the file helpers switch on that choice.
 * Opening a class first copies it to a .bak file and parses the constant pool from that copy.
 * Saving reads the .bak again, rewrites each Utf8 entry from the strings array and copies every
 * other byte through unchanged, so the .bak must outlive all saves until the user leaves the
 * string list. All screens share one command listener that routes by displayed screen and by
 * command priority.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener {
	// System depend objects
	private static byte readBuffer[] = new byte[16];
	/**
	 * Row index chosen in each parent directory, pushed when a directory is entered and popped by
	 * Up so the parent list reopens at that row; stackDepth is the number of entries held.
	 */
	private int[] selectionStack;
	private int stackDepth;
	/**
	 * 0 means no file API was found, 1 the JSR-75 FileConnection, 2 the Siemens FileConnection, 3
	 * the Siemens File class; set once in the constructor.
	 */
	private int fileSystemType;
	
	// Interface objects
	private String currentPath;
	/**
	 * Rebuilt from scratch by every refreshFileList call, so commandAction compares against
	 * whichever instance is current.
	 */
	private List fileList;
	/**
	 * Shows one row per String constant in load order; row n maps to strings[stringIndices[n]].
	 */
	private List stringList;
	/**
	 * These three confirmations are Alerts or Forms depending on the profile; both kinds answer
	 * Yes with priority 1 and No with priority 2, which commandAction relies on.
	 */
	private Screen spareFileConfirm;
	private Screen exitConfirm;
	private Screen cancelConfirm;
	private Form helpForm;
	private Form errorForm;
	/**
	 * Pages shown one at a time by showHelp; helpIndex wraps around with the modulo in
	 * commandAction.
	 */
	private static String helpTexts[] = {
		"ClassTranslator - java based program for phones who support java features. This app is for translate apps in your language on your mobile.",
		"FAQ (frequently ask question)\nhow to transfer application?\nThis application can be upload to internet on sites like www.sharemobile.ro/upload.php or other sites. Or take the app on a se and transfer via bluetooth/irda to another phone. 3rd way is from pc to phone via bt or usb.",
		"Есть мидлеты, которые хранят тексты в отдельном текстовом или bin файле. Такие мидлеты переводятся обыкновенным изменением этого текстового файла любым текстовым редактором. Но есть мидлеты, которые хранят свои строки в классах : именно для таких мидлетов и предназначена эта прожка.",
		"Програмка работает только с классами. Тогда этой програмой неважно в каком порядке открывать классы (но желательно по очереди, чтобы случайно не пропустить нужного класса).",
		"If the .class does not shut it, check if you search in all folders and subfolders. If still no result, then the line is stored separately and must seek other way to transfer. In other words, this program will not help you.",
		"Если вы все же нашли текст: правим/переводим его, сохраняем. Помните! Не изменяйте строки с различными символами и концепциями (например, \".dat\", \"/icon.png\", \"file:///\" и т. д.)! Это может призвести к нарушению стабильной работы переводимого вами класса, а значит и мидлета, которому этот класс принадлежит!",
		"Эта програмка понадобится ТОЛЬКО ДЛЯ ПЕРЕВОДА, не старайтесь ей менять софты и т. д. - ничего не получится. После всех операций перевода нужно запаковать в Zip любым Zip архиватором все ранее распакованые файлы вместо с классами и переименовать в Jar, после чего можно запустить мидлет и любоваться результатом.",
		"Translated midlet is working! It seems you have hooked a concept of tipe \".dat\", \"/icon.png\", \"file:///\" etc.",
		"Why is the translated text vizualized to your phone screen?\nBecause once you've fixed UTF-8 string, it goes beyond the display as translated midlet not count in long lines.",
		"Additional online information on the site: http://forum.example/index.php enter on s40zone and applications thread. There you will see the latest info discuss error about this program.  TRANSLATED BY TRANSLATOR.",
		"Warning! I'M not responsable for any damage to your phone made by this app, even i think it's not case. Good use."
	};
	private int helpIndex;
	private TextBox editBox;
	/**
	 * Row of stringList being edited, set when the edit box opens and read when the text is
	 * committed or cancelled.
	 */
	private int editIndex;
	/**
	 * Number of committed edits since the last successful load or save; zero lets Close skip the
	 * exit-without-saving prompt.
	 */
	private int modifiedCount;
	
	// String file data
	private String selectedFile;
	/**
	 * Indexed by constant pool slot; holds the text of every Utf8 entry and null for all other
	 * slots and for slot 0.
	 */
	private String[] strings;
	/**
	 * Pool indices of the Utf8 entries named by String constants, in pool order; only these texts
	 * are listed and editable.
	 */
	private int[] stringIndices;
	
	/**
	 * Builds the confirmation screens and the edit box, then probes for a file API; if none is
	 * found it shows errorForm and startApp does nothing.
	 */
	public Midlet() {
		// Alerts with commands need MIDP 2.0; older profiles get forms instead
		String profiles = System.getProperty("microedition.profiles");
		if (profiles != null && !profiles.endsWith("1.0")) {
			spareFileConfirm=new Alert("Confirm","Leave a spare file?",null,AlertType.CONFIRMATION);
			exitConfirm=new Alert("Confirm","Exit without saving?",null,AlertType.CONFIRMATION);
			cancelConfirm=new Alert("Confirm","Cancel input?",null,AlertType.CONFIRMATION);
		} else {//Старый
			spareFileConfirm=new Form("Confirm");
				((Form)spareFileConfirm).append("Leave a spare file?");
			exitConfirm=new Form("Confirm");
				((Form)exitConfirm).append("Exit without saving?");
			cancelConfirm=new Form("Confirm");
				((Form)cancelConfirm).append("Cancel input?");
		}
		helpIndex=0;
		
		// Yes takes priority 1 and No priority 2; commandAction tells the answers apart by
		// priority, not by label.
		spareFileConfirm.addCommand(new Command("Yes",Command.SCREEN,1));
		spareFileConfirm.addCommand(new Command("No",Command.SCREEN,2));
		spareFileConfirm.setCommandListener(this);
		
		exitConfirm.addCommand(new Command("Yes",Command.SCREEN,1));
		exitConfirm.addCommand(new Command("No",Command.SCREEN,2));
		exitConfirm.setCommandListener(this);
		
		cancelConfirm.addCommand(new Command("Yes",Command.SCREEN,1));
		cancelConfirm.addCommand(new Command("No",Command.SCREEN,2));
		cancelConfirm.setCommandListener(this);
		
		// Edited text is capped at 512 characters, so its modified UTF-8 form stays far below the
		// 65535-byte writeUTF limit. A longer constant raises the cap to its own length.
		editBox=new TextBox("Editing","",512,TextField.ANY);
		// Ask commits the text with priority 1; Cancel, priority 2, may prompt first.
		editBox.addCommand(new Command("Ask",Command.SCREEN,1));
		editBox.addCommand(new Command("Cancel",Command.SCREEN,2));
		editBox.setCommandListener(this);
		
		// Detect file system type
		fileSystemType=0;
		// Each Class.forName probe runs only if the previous one threw, so the first API present
		// wins in the order JSR-75, Siemens FileConnection, Siemens File.
		try { 
			Class.forName("javax.microedition.io.file.FileConnection");
			fileSystemType=1;
		} catch (Throwable t1) {
			try { 
				Class.forName("com.siemens.mp.io.file.FileConnection");
				fileSystemType=2;
			} catch (Throwable t2) {
				try { 
					Class.forName("com.siemens.mp.io.File");
					fileSystemType=3;
				} catch (Throwable t3) {
					// Any command on this form ends the MIDlet, through the last check in
					// commandAction.
					errorForm=new Form("Mistake");
						errorForm.append("Unknown file sistem!\n");
						errorForm.addCommand(new Command("Logout",Command.SCREEN,1));
						errorForm.setCommandListener(this);
					Display.getDisplay(this).setCurrent(errorForm);
				}
			}
		}
		
		// Room for 256 nested directory levels.
		selectionStack=new int[256];
		stackDepth=0;
	}
	
	/**
	 * Create file list and sets current displayable.
	 */
	public void startApp() {
		// With no file API the error form set in the constructor stays on screen.
		if (fileSystemType==0) return;
		// An empty path means the root level, where drives or roots are listed.
		currentPath="";
		refreshFileList();
		Display.getDisplay(this).setCurrent(fileList);
	}

	/**
	 * Notifies the MIDlet that it has been paused.
	 */
	public void pauseApp() {
		notifyPaused();
	}

	/**
	 * Notifies that the MIDlet has been destroyed.
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	
	/**
	 * Refresh file list component.
	 */
	private void refreshFileList() {
		// Starts with an empty list so that a failed listing still leaves a screen with its
		// commands; the branches below replace it when listing succeeds.
		fileList=new List("Select the * .class file",Choice.IMPLICIT);
		String[] names;
		switch (fileSystemType) {
		   case 1:
				// currentPath ends with a slash, as roots such as "e:/" and directory names from
				// list() carry one, so it joins straight onto an entry name.
				if (currentPath.length()>0) {
					try {
						FileConnection conn=(FileConnection)Connector.open("file:///"+currentPath);
						try {
							// Entries are gathered in a Vector because list() gives no count up
							// front.
							Vector entries=new Vector();
							Enumeration en=conn.list();
							while (en.hasMoreElements())
								entries.addElement(en.nextElement());
							String[] correctNames=new String[entries.size()];
							entries.copyInto(correctNames);
							fileList=new List("Select the * .class file",Choice.IMPLICIT,correctNames,null);
						} catch (IOException e) { }
						conn.close();
					} catch (IOException e) { }
				} else {
					// Fixed room for up to 256 roots.
					names=new String[256];
					int namesCount=0;
					Enumeration en=FileSystemRegistry.listRoots();
					while (en.hasMoreElements())
						names[namesCount++]=(String)en.nextElement();
					String[] correctNames=new String[namesCount];
					System.arraycopy(names,0,correctNames,0,namesCount);
					fileList=new List("Select the * .class file",Choice.IMPLICIT,correctNames,null);
				}
				break;
		   case 2:
				if (currentPath.length()>0) {
					try {
						com.siemens.mp.io.file.FileConnection conn=(com.siemens.mp.io.file.FileConnection)Connector.open("file:///"+currentPath);
						try {
							Vector entries=new Vector();
							Enumeration en=conn.list();
							while (en.hasMoreElements())
								entries.addElement(en.nextElement());
							String[] correctNames=new String[entries.size()];
							entries.copyInto(correctNames);
							fileList=new List("Select the * .class file",Choice.IMPLICIT,correctNames,null);
						} catch (IOException e) { }
						conn.close();
					} catch (IOException e) { }
				} else {
					names=new String[256];
					int namesCount=0;
					Enumeration en=com.siemens.mp.io.file.FileSystemRegistry.listRoots();
					while (en.hasMoreElements())
						names[namesCount++]=(String)en.nextElement();
					String[] correctNames=new String[namesCount];
					System.arraycopy(names,0,correctNames,0,namesCount);
					fileList=new List("Select the * .class file",Choice.IMPLICIT,correctNames,null);
				}
				break;
		   case 3:
				if (currentPath.length()>0) {
					try {
						// This API lists bare names, so a slash is appended to directories to
						// match the other branches and let Up and path joining work.
						names=com.siemens.mp.io.File.list(currentPath);
						for (int i=0;i<names.length;i++)
							if (com.siemens.mp.io.File.isDirectory(currentPath+names[i]))
								names[i]=names[i]+"/";
						fileList=new List("Select the * .class file",Choice.IMPLICIT,names,null);
					} catch (IOException e) { }
				} else {
					// This API has no root listing, so two drive names are offered.
					fileList=new List("Select the * .class file",Choice.IMPLICIT);
					fileList.append("a:/",null);
					fileList.append("b:/",null);
				}
				break;
		}
		// At the root the back command quits instead of climbing; both use priority 1, so
		// commandAction handles them in one case.
		if (currentPath.length()>0)
			fileList.addCommand(new Command("Up",Command.BACK,1));
		else
			fileList.addCommand(new Command("Logout",Command.BACK,1));
		fileList.addCommand(new Command("Help",Command.SCREEN,2));
		fileList.addCommand(new Command("About the program",Command.SCREEN,3));
		fileList.setCommandListener(this);
	}
	
	/**
	 * Checks if a file is a directory.
	 */
	private boolean isDirectory(String fileName) {
		// Names ending in ":/" are roots and count as directories without a file system call. Any
		// IOException leaves the answer false, so an unreadable entry is treated as a file.
		boolean res=false;
		if (fileName.endsWith(":/")) return true;
		switch(fileSystemType) {
		   case 1:
				try {
					FileConnection conn=(FileConnection)Connector.open("file:///"+fileName);
					res=conn.isDirectory();
					conn.close();
				} catch (IOException e) {}
				break;
		   case 2:
				try {
					com.siemens.mp.io.file.FileConnection conn=(com.siemens.mp.io.file.FileConnection)Connector.open("file:///"+fileName);
					res=conn.isDirectory();
					conn.close();
				} catch (IOException e) {}
				// falls through to the Siemens file check
			case 3:
				try {
					res=com.siemens.mp.io.File.isDirectory(fileName);
				} catch (IOException e) {}
				break;
		}
		return res;
	}
	
	/**
	 * Checks if a file exists.
	 */
	private boolean fileExists(String fileName) {
		// Returns false when the connection cannot be opened; type 3 compares the Siemens result
		// with 1.
		boolean res=false;
		if (fileName.endsWith(":/")) return true;
		switch(fileSystemType) {
		   case 1:
				try {
					FileConnection conn=(FileConnection)Connector.open("file:///"+fileName);
					res=conn.exists();
					conn.close();
				} catch (IOException e) {}
				break;
		   case 2:
				try {
					com.siemens.mp.io.file.FileConnection conn=(com.siemens.mp.io.file.FileConnection)Connector.open("file:///"+fileName);
					res=conn.exists();
					conn.close();
				} catch (IOException e) {}
				break;
		   case 3:
				res=com.siemens.mp.io.File.exists(fileName) == 1;
				break;
		}
		return res;
	}
	
	/**
	 * Returns file size.
	 */
	private int getFileSize(String fileName) {
		// Returns 0 when the size cannot be read; callers use the result as the byte count to
		// copy.
		int res=0;
		switch(fileSystemType) {
		   case 1:
				try {
					FileConnection conn=(FileConnection)Connector.open("file:///"+fileName);
					res=(int)conn.fileSize();
					conn.close();
				} catch (IOException e) {}
				break;
		   case 2:
				try {
					com.siemens.mp.io.file.FileConnection conn=(com.siemens.mp.io.file.FileConnection)Connector.open("file:///"+fileName);
					res=(int)conn.fileSize();
					conn.close();
				} catch (IOException e) {}
				break;
		   case 3:
				try {
					com.siemens.mp.io.File file=new com.siemens.mp.io.File();
					int fileHandle=file.open(fileName);
					res=file.length(fileHandle);
					file.close(fileHandle);
				} catch (IOException e) {}
				break;
		}
		return res;
	}
	
	/**
	 * Creates an empty file.
	 */
	private void createFile(String fileName) {
		// Failures are ignored, so callers only learn of them when opening the write stream fails.
		// Type 3 only opens and closes a handle on the name, with no separate create call.
		switch(fileSystemType) {
		   case 1:
				try {
					FileConnection conn=(FileConnection)Connector.open("file:///"+fileName);
					conn.create();
					conn.close();
				} catch (IOException e) {}
				break;
		   case 2:
				try {
					com.siemens.mp.io.file.FileConnection conn=(com.siemens.mp.io.file.FileConnection)Connector.open("file:///"+fileName);
					conn.create();
					conn.close();
				} catch (IOException e) {}
				break;
		   case 3:
				try {
					com.siemens.mp.io.File file=new com.siemens.mp.io.File();
					int fileHandle=file.open(fileName);
					file.close(fileHandle);
				} catch (IOException e) {}
				break;
		}
	}
	
	/**
	 * Deletes a file.
	 */
	private void deleteFile(String fileName) {
		// Errors, including a missing file, are swallowed, so callers delete without checking
		// existence first.
		switch(fileSystemType) {
		   case 1:
				try {
					FileConnection conn=(FileConnection)Connector.open("file:///"+fileName);
					conn.delete();
					conn.close();
				} catch (IOException e) {}
				break;
		   case 2:
				try {
					com.siemens.mp.io.file.FileConnection conn=(com.siemens.mp.io.file.FileConnection)Connector.open("file:///"+fileName);
					conn.delete();
					conn.close();
				} catch (IOException e) {}
				break;
		   case 3:
				try {
					com.siemens.mp.io.File.delete(fileName);
				} catch (IOException e) {}
				break;
		}
	}
	
	/**
	 * Copies a file to destination.
	 */
	private void copyFile(String source, String destination) throws IOException {
		// Replaces destination with a byte copy of source. Only I/O errors from the streams reach
		// the caller; the delete and create steps report nothing.
		if (fileExists(destination)) deleteFile(destination);
		createFile(destination);

		StreamConnection conn=null, conn2=null;
		DataInputStream in=null;
		DataOutputStream out=null;
		try {
			int size=getFileSize(source);
			conn=(StreamConnection)Connector.open(fileSystemType==3?"file://"+source:"file:///"+source,Connector.READ);
			conn2=(StreamConnection)Connector.open(fileSystemType==3?"file://"+destination:"file:///"+destination,Connector.WRITE);
			try {
				in= conn.openDataInputStream();
				out=conn2.openDataOutputStream();
				byte[] bt=new byte[2048];
				int btr;
				// The count to copy is the larger of available() and the reported size, and
				// readFully must get every byte of it. Example: a 5000-byte file is copied as
				// 2048, 2048 and 904 bytes.
				int toread=in.available();
				if (size>toread)
					toread=size;
				while (toread>0) {
					btr=Math.min(2048,toread);
					in.readFully(bt,0,btr);
					out.write(bt,0,btr);
					toread-=btr;
				}
				in.close();
				out.close();
			} catch (IOException e) { throw e; }
			conn.close();
			conn2.close();
		} catch (IOException e) {
			try {
				if (conn != null)
					conn.close();
				if (conn2 != null)
					conn2.close();
			} catch (IOException ee) {}
			throw e;
		}
	}
	
	/**
	 * Reads the whole string table.
	 */
	private void loadStringTable() {
		// Progress goes to fileList's title while parsing; stringList is shown at once with an
		// empty title and gets its title only after all rows are added.
		fileList.setTitle("Reading ");
		
		stringList=new List("",Choice.IMPLICIT);
		stringList.addCommand(new Command("Save",Command.SCREEN,1));
		stringList.addCommand(new Command("Close",Command.SCREEN,2));
		stringList.setCommandListener(this);
		Display.getDisplay(this).setCurrent(stringList);

		// A leftover backup is removed first; copyFile also deletes its destination before
		// copying.
		deleteFile(selectedFile+".bak");

		StreamConnection conn=null;
		DataInputStream in=null;
		try {
			// The backup is parsed instead of the original, and saveStringTable later reads the
			// same backup, so the original can be overwritten while its old bytes remain
			// available.
			copyFile(selectedFile,selectedFile+".bak");
			conn=(StreamConnection)Connector.open(fileSystemType==3?"file://"+selectedFile+".bak":"file:///"+selectedFile+".bak");
			in= conn.openDataInputStream();
			
			// Skip the class file header
			in.readFully(readBuffer,0,8);
			
			// Read the constant pool size
			in.readFully(readBuffer,0,2);
			// Big-endian unsigned 16-bit count. The pool holds cnt-1 entries numbered from 1, so
			// the loop starts at 1 and strings[0] stays null.
			int cnt=((readBuffer[0]&0xff)<<8) | (readBuffer[1]&0xff);
			strings=new String[cnt];
			// Sized to cnt because there cannot be more String constants than pool slots.
			int[] stringIndicesOld=new int[cnt];
			int stringIndicesCount=0;
			
			// Walk the constant pool
			for (int i=1;i<cnt;i++) {
				// Show progress
				if ((i&0xf)==0xf)
					fileList.setTitle("Reading "+(i*100/cnt)+"%");
				// Read the item type
				in.readFully(readBuffer,0,1);
				// Tags follow the class-file constant pool: 1 Utf8, 3 Integer, 4 Float, 5 Long, 6
				// Double, 7 Class, 8 String, 9 to 11 member references, 12 NameAndType. Only the
				// payload length matters here; a tag not listed reads no payload.
				switch (readBuffer[0]&0xff) {
					case 1:
						// readUTF reads a 2-byte length and then modified UTF-8 bytes, the same
						// layout a Utf8 entry uses.
						strings[i]=in.readUTF();
						break;
					case 3:
						in.readFully(readBuffer,0,4);
						break;
					case 4:
						in.readFully(readBuffer,0,4);
						break;
					case 5:
						in.readFully(readBuffer,0,8);
						// Long and Double take two pool slots, so the index skips the unused
						// second one.
						i++;
						break;
					case 6:
						in.readFully(readBuffer,0,8);
						i++;
						break;
					case 7:
						in.readFully(readBuffer,0,2);
						break;
					case 8:
						in.readFully(readBuffer,0,2);
						// A String constant's payload is the pool index of its Utf8 text; only
						// these indices become list rows.
						stringIndicesOld[stringIndicesCount++]=((readBuffer[0]&0xff)<<8) | (readBuffer[1]&0xff);
						break;
					case 9:
						in.readFully(readBuffer,0,4);
						break;
					case 10:
						in.readFully(readBuffer,0,4);
						break;
					case 11:
						in.readFully(readBuffer,0,4);
						break;
					case 12:
						in.readFully(readBuffer,0,4);
						break;
				}
			}
			// Trimmed to the number found, so stringIndices.length equals the number of rows in
			// stringList.
			stringIndices=new int[stringIndicesCount];
			System.arraycopy(stringIndicesOld,0,stringIndices,0,stringIndicesCount);
			in.close();
			// The Utf8 entries named by String constants can lie anywhere in the pool, so rows are
			// added only after the whole pool is read.
			for (int i=0;i<stringIndices.length;i++)
				stringList.append(strings[stringIndices[i]],null);
			stringList.setTitle("Strings class");
			try {
				conn.close();
			} catch (IOException e) {}
			// A fresh load starts with no pending edits.
			modifiedCount=0;
		} catch (IOException e) {
			try {
				if (in != null)
					in.close();
				if (conn != null)
					conn.close();
			} catch (IOException ee) {}
			// On error the string list is abandoned and the file list returns after the alert.
			Display.getDisplay(this).setCurrent(
				new Alert("Mistake",e.toString(),null,AlertType.ERROR),
				fileList);
		}
	}
	
	/**
	 * Saves the string table.
	 */
	private void saveStringTable() {
		// Rebuilds the class from the .bak copy: the header and pool are copied entry by entry
		// with strings written in place of the old Utf8 bytes, then everything after the pool is
		// copied unchanged. The .bak is only read, so repeated saves each start from the original
		// bytes and carry all edits made since load.
		stringList.setTitle("Writing...");
		
		StreamConnection conn=null,conn2=null;
		DataInputStream in=null;
		DataOutputStream out=null;
		int cnt,bytesRead,fileSize;

		// Compute the file length
		fileSize=getFileSize(selectedFile+".bak");
		// The original is deleted and recreated before writing; if writing then fails, only the
		// .bak holds the old class.
		deleteFile(selectedFile);
		createFile(selectedFile);

		// Copy the string table
		try {
			conn2=(StreamConnection)Connector.open(fileSystemType==3?"file://"+selectedFile+".bak":"file:///"+selectedFile+".bak",Connector.READ);
			conn=(StreamConnection)Connector.open(fileSystemType==3?"file://"+selectedFile:"file:///"+selectedFile,Connector.WRITE);
			in=conn2.openDataInputStream();
			out=conn.openDataOutputStream();

			// Copy the header
			in.readFully(readBuffer,0,8);
			out.write(readBuffer,0,8);
			// bytesRead counts bytes consumed from the .bak file, not bytes written. After the pool
			// it gives the offset where the rest of the class starts.
			bytesRead=8;

			// Copy the entries count
			in.readFully(readBuffer,0,2);
			out.write(readBuffer,0,2);
			// Same big-endian count as in loadStringTable; the output pool keeps the same number
			// of slots.
			cnt=((readBuffer[0]&0xff)<<8) | (readBuffer[1]&0xff);
			bytesRead+=2;

			// One tag byte per constant pool entry
			bytesRead+=cnt-1;
			// Worked total: with cnt=3, one Utf8 entry of 5 bytes and one Class entry, bytesRead
			// ends at 8+2+2 tags+(2+5)+2 = 21, the offset where the data after the pool begins.
			for (int j=1;j<cnt;j++) {
				// Update the console
				if ((j&0xf)==0xf)
					stringList.setTitle("Writing..."+(j*100/cnt)+"%");
				// Read the item type
				in.readFully(readBuffer,0,1);
				out.write(readBuffer,0,1);
				switch (readBuffer[0]&0xff) {
					case 1:
						// Write the modified string
						if (strings[j]!=null) {
							// Each Utf8 slot filled by loadStringTable is non-null, so every one
							// is rewritten, edited or not. writeUTF emits a fresh length, so a
							// changed size shifts output offsets but not bytesRead.
							out.writeUTF(strings[j]);
							in.readFully(readBuffer,0,2);
							// The old entry is read and dropped. bytesRead grows by 2 plus its
							// old length because it tracks input bytes.
							byte[] skip=new byte[((readBuffer[0]&0xff)<<8) | (readBuffer[1]&0xff)];
							in.readFully(skip);
							bytesRead+=skip.length+2;
						} else {
							in.readFully(readBuffer,0,2);
							byte[] copybuf=new byte[((readBuffer[0]&0xff)<<8) | (readBuffer[1]&0xff)];
							in.readFully(copybuf);
							out.write(copybuf);
							bytesRead+=copybuf.length+2;
						}
						break;
					case 3:
						in.readFully(readBuffer,0,4);
						out.write(readBuffer,0,4);
						bytesRead+=4;
						break;
					case 4:
						in.readFully(readBuffer,0,4);
						out.write(readBuffer,0,4);
						bytesRead+=4;
						break;
					case 5:
						in.readFully(readBuffer,0,8);
						out.write(readBuffer,0,8);
						j++;
						// Worked example for a Long: cnt-1 pre-counted 2 tag bytes for its two
						// slots, but the input holds 1 tag plus 8 payload bytes. So 9 - 2 = 7 is
						// added here.
						bytesRead+=7;
						break;
					case 6:
						in.readFully(readBuffer,0,8);
						out.write(readBuffer,0,8);
						j++;
						bytesRead+=7;
						break;
					case 7:
						in.readFully(readBuffer,0,2);
						out.write(readBuffer,0,2);
						bytesRead+=2;
						break;
					case 8:
						in.readFully(readBuffer,0,2);
						out.write(readBuffer,0,2);
						bytesRead+=2;
						break;
					case 9:
						in.readFully(readBuffer,0,4);
						out.write(readBuffer,0,4);
						bytesRead+=4;
						break;
					case 10:
						in.readFully(readBuffer,0,4);
						out.write(readBuffer,0,4);
						bytesRead+=4;
						break;
					case 11:
						in.readFully(readBuffer,0,4);
						out.write(readBuffer,0,4);
						bytesRead+=4;
						break;
					case 12:
						in.readFully(readBuffer,0,4);
						out.write(readBuffer,0,4);
						bytesRead+=4;
						break;
				}
			}

			// Copy the remaining data
			stringList.setTitle("Census...");
			byte[] bt=new byte[2048];
			int btr;
			int toread=in.available();
			// The bytes after the pool number fileSize minus bytesRead; the larger of that and
			// available() is copied in 2048-byte chunks.
			if (fileSize-bytesRead>toread)
				toread=fileSize-bytesRead;
			while (toread>0) {
				btr=Math.min(2048,toread);
				in.readFully(bt,0,btr);
				out.write(bt,0,btr);
				toread-=btr;
			}
			out.close();
			in.close();
			conn.close();
			conn2.close();
			// A successful save clears the edit count, so Close then offers only the spare-file
			// prompt.
			modifiedCount=0;
		}
		catch (IOException e)
		{
			if (out!=null)
				try {
					out.close();
				} catch (IOException ee) {
				}
			if (in!=null)
				try {
					in.close();
				} catch (IOException ee) {
				}
			if (conn!=null)
				try {
					conn.close();
				} catch (IOException ee) {
				}
			if (conn2!=null)
				try {
					conn2.close();
				} catch (IOException ee) {
				}
			
			Display.getDisplay(this).setCurrent(
				new Alert("Mistake",e.toString(),null,AlertType.ERROR),
				stringList);
		}
		
		// Runs after success and after failure, restoring the title the progress updates replaced.
		stringList.setTitle("Strings class");
	}
	
	/**
	 * Builds a new form for each page showing helpTexts[helpIndex]; Close has priority 1 and
	 * Furthermore priority 2.
	 */
	private void showHelp() {
		helpForm=new Form("Help");
		helpForm.addCommand(new Command("Close",Command.SCREEN,1));
		helpForm.addCommand(new Command("Furthermore",Command.SCREEN,2));
		helpForm.setCommandListener(this);
		helpForm.append(helpTexts[helpIndex]);
		Display.getDisplay(this).setCurrent(helpForm);
	}
	
	/**
	 * Handles the commands.
	 */
	public synchronized void commandAction(Command command, Displayable displayable) {
		// Routes by the screen the command came from, then by command priority; the select command
		// of an IMPLICIT List arrives with priority 0. Each screen matches exactly one of the
		// checks below.
		if (displayable==fileList) {
			switch (command.getPriority()) {
				// list/OK
				case 0:
					// Enter the directory
					if (isDirectory(selectedFile=currentPath+fileList.getString(fileList.getSelectedIndex()))) {
						// The selected row is stored before refreshFileList replaces the list.
						selectionStack[stackDepth++]=fileList.getSelectedIndex();
						currentPath=selectedFile;
						refreshFileList();
						Display.getDisplay(this).setCurrent(fileList);
					}
					// Call string list
					else if (selectedFile.toLowerCase().endsWith(".class")) {
						loadStringTable();
					}
					break;
				// Up
				case 1:
					// Example: "e:/Java/classes/" becomes "e:/Java/" because lastIndexOf starts
					// before the trailing slash; a root such as "e:/" goes back to the empty path.
					if (currentPath.length()>0) {
						if (currentPath.endsWith(":/"))
							currentPath="";
						else
							currentPath=currentPath.substring(0,currentPath.lastIndexOf('/',currentPath.length()-2)+1);
						refreshFileList();
						try {
							// Reselects the row chosen in this parent; an out-of-range index is
							// caught and ignored.
							fileList.setSelectedIndex(selectionStack[stackDepth-1],true);
						} catch (Exception e) { }
						// Pops the stack only after its top has been used.
						selectionStack[--stackDepth]=0;
						Display.getDisplay(this).setCurrent(fileList);
					}
					// Exit
					else
						destroyApp(false);
					break;
				// Help
				case 2:
					// Help always opens at the first page.
					helpIndex=0;
					showHelp();
					break;
				case 3:
					Display.getDisplay(this).setCurrent(new Alert("About the program","ClassTranslator v1.2\n(c) Example Dev.",null,AlertType.INFO),fileList);
					break;
			}
		} else if (displayable==stringList) {
			switch (command.getPriority()) {
				// list/OK
				case 0:
					// Edit string
					if ((editIndex=stringList.getSelectedIndex())<0)
						return;
					// editIndex is a list row; the text is reached through stringIndices. The box
					// grows to hold a longer text.
					editBox.setMaxSize(Math.max(512,strings[stringIndices[editIndex]].length()));
					// The box grows only for longer texts, so the stored text always fits when it
					// is set.
					editBox.setString(strings[stringIndices[editIndex]]);
					Display.getDisplay(this).setCurrent(editBox);
					break;
				// Save
				case 1:
					saveStringTable();
					break;
				// Close
				case 2:
					// Ask for exit confirmation only if modified
					if (modifiedCount==0)
						Display.getDisplay(this).setCurrent(spareFileConfirm);
					else
						Display.getDisplay(this).setCurrent(exitConfirm);
					break;
			}
		}
		if (displayable==editBox) {
			switch (command.getPriority()) {
				// Ask
				case 1:
					String newText=editBox.getString();
					// Only a changed text counts as an edit, so confirming without changes leaves
					// modifiedCount as it was.
					if (!newText.equals(strings[stringIndices[editIndex]])) {
						// Updates both the strings table used by saving and the visible row.
						stringList.set(stringList.getSelectedIndex(),strings[stringIndices[editIndex]]=newText,null);
						modifiedCount++;
					}
					Display.getDisplay(this).setCurrent(stringList);
					break;
				// Cancel
				case 2:
					// Cancel asks for confirmation only when the box holds uncommitted changes.
					newText=editBox.getString();
					if (newText.equals(strings[stringIndices[editIndex]]))
						Display.getDisplay(this).setCurrent(stringList);
					else
						Display.getDisplay(this).setCurrent(cancelConfirm);
					break;
			}
		}
		if (displayable==cancelConfirm) {
			switch (command.getPriority()) {
				// Yes
				case 1:
					// Yes discards the box text; strings is untouched, so the next edit shows the
					// stored value.
					Display.getDisplay(this).setCurrent(stringList);
					break;
				// No
				case 2:
					Display.getDisplay(this).setCurrent(editBox);
					break;
			}
		}
		if (displayable==exitConfirm) {
			switch (command.getPriority()) {
				// Yes
				case 1:
					// Leaving without saving still goes through the spare-file prompt.
					Display.getDisplay(this).setCurrent(spareFileConfirm);
					break;
				// No
				case 2:
					Display.getDisplay(this).setCurrent(stringList);
					break;
			}
		}
		if (displayable==spareFileConfirm) {
			switch (command.getPriority()) {
				// No
				case 2:
					// Only No removes the backup; Yes keeps the .bak next to the class.
					deleteFile(selectedFile+".bak");
					break;
			}
			// Any answer closes the class and drops its string table before the file list is
			// rebuilt.
			strings=null;
			stringIndices=null;
			refreshFileList();
			try {
				// Restores the row from the top of selectionStack without popping it; any failure,
				// such as an empty stack, is ignored.
				fileList.setSelectedIndex(selectionStack[stackDepth-1],true);
			} catch (Exception e) { }
			Display.getDisplay(this).setCurrent(fileList);
		}
		if (displayable==helpForm) {
			switch (command.getPriority()) {
				// Close
				case 1:
					Display.getDisplay(this).setCurrent(fileList);
					break;
				// Next
				case 2:
					// Wraps to the first page after the last.
					helpIndex=(helpIndex+1)%helpTexts.length;
					showHelp();
					break;
			}
		}
		// The error form's only command ends the MIDlet.
		if (displayable==errorForm)
			destroyApp(false);
	}
}
