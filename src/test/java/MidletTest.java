/*
 * Starts the MIDlet in MicroEmulator with no window, with the user home in a fresh temporary
 * folder that holds a c/apps folder of compiled test classes and a text file, and drives it by
 * handing commands straight to its CommandListener. Each helper first waits on screen(), which
 * drains the display's event queue, so every assertion sees the screen the previous command left.
 * select and press build on screen(), and open and edit build on select and press to walk to a
 * class file and change one string. The last test starts a second emulator in its own class loader
 * and reaches it only by reflection.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet inside MicroEmulator with no window, one test a job, as a user presses the
 * keys. The phone's file system lies in a temporary home.
 */
public class MidletTest {
	/** The class the tests open, edit and save. */
	public static class Sample {
		/**
		 * Only the three String literals are String constants in the pool, so the strings list
		 * shows Open, Save and Exit, while the long and the double stay as other constant kinds.
		 */
		public static Object[] values() {
			return new Object[] {"Open",1234567890123L,"Save",2.5e10,"Exit"};
		}
	}

	/** A class with no String constant. */
	public static class Blank {
		/**
		 * The class has no String literal, so the strings list opens empty.
		 */
		long value=7L;
	}

	/** A class with a text longer than the edit box's 512 characters. */
	public static class Wordy {
		public static String text() {
			// Each local is a final String with a constant initializer, so the whole expression is
			// one 768-character compile-time constant: a is 16 characters, b is 64, c is 256, and
			// c+c+c is 768.
			final String a="0123456789abcdef",b=a+a+a+a,c=b+b+b+b;
			return c+c+c;
		}
	}

	/**
	 * The rule gives each test a new root folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder home=new TemporaryFolder();
	private File apps;
	private MIDlet midlet;

	@Before
	public void start() throws Exception {
		// This must run before Headless.main, so that the emulator puts its file system under the
		// temporary home.
		System.setProperty("user.home",home.getRoot().getPath());
		apps=new File(home.getRoot(),".microemulator/filesystem/c/apps");
		// Creating docs first also creates the c folder, so apps.mkdirs still returns true because
		// apps does not exist yet.
		assertTrue(new File(apps.getParentFile(),"docs").mkdirs() && apps.mkdirs());
		// The resource names are resolved next to MidletTest, so the compiled nested classes are
		// copied from the test class path.
		for (String name : new String[] {"MidletTest$Sample.class","MidletTest$Blank.class","MidletTest$Wordy.class"})
			Files.copy(MidletTest.class.getResourceAsStream(name),new File(apps,name).toPath());
		assertTrue(new File(apps,"notes.txt").createNewFile());
		// The --impl option loads the emulator's JSR-75 file system implementation, so the MIDlet
		// finds the c/ root.
		Headless.main(new String[] {"--impl","org.microemu.cldc.file.FileSystem","Midlet"});
		midlet=MIDletBridge.getCurrentMIDlet();
	}

	/** Waits until the events queued before it, such as a setCurrent, have run. */
	private Displayable screen() throws InterruptedException {
		CountDownLatch done=new CountDownLatch(1);
		// callSerially runs after every event queued before it, so the latch opens only once a
		// pending setCurrent has taken effect.
		Display.getDisplay(midlet).callSerially(done::countDown);
		assertTrue(done.await(10,TimeUnit.SECONDS));
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * The command is a new object with the current screen as its source, so the result depends on
	 * how the listener tells commands apart, not on which Command objects the screen carries.
	 */
	private Displayable press(String label,int type,int priority) throws Exception {
		((CommandListener)midlet).commandAction(new Command(label,type,priority),screen());
		return screen();
	}

	private Displayable press(String label,int priority) throws Exception {
		return press(label,Command.SCREEN,priority);
	}

	private Displayable select(String row) throws Exception {
		List list=(List)screen();
		// A missing row gives an index of -1, which setSelectedIndex rejects, so a wrong name
		// fails at this line.
		list.setSelectedIndex(rows(list).indexOf(row),true);
		((CommandListener)midlet).commandAction(List.SELECT_COMMAND,list);
		return screen();
	}

	private static String text(Displayable form) {
		// Reads only the first item, which is where the message screens keep their text.
		return ((StringItem)((Form)form).get(0)).getText();
	}

	private static java.util.List<String> rows(List list) {
		java.util.List<String> rows=new ArrayList<String>();
		for (int i=0;i<list.size();i++)
			rows.add(list.getString(i));
		return rows;
	}

	private List open(String className) throws Exception {
		select("c/");
		select("apps/");
		return (List)select(className);
	}

	private void edit(String row,String text) throws Exception {
		TextBox box=(TextBox)select(row);
		box.setString(text);
		// Commits the typed text back to the strings list.
		press("Ask",1);
	}

	@Test
	public void startListsTheRoots() throws Exception {
		List list=(List)screen();
		assertEquals("Select the * .class file",list.getTitle());
		assertEquals(Arrays.asList("c/"),rows(list));
	}

	@Test
	public void browseEntersFoldersGoesUpAndLogsOutAtTheRoots() throws Exception {
		select("c/");
		List list=(List)select("apps/");
		assertEquals(Arrays.asList("MidletTest$Blank.class","MidletTest$Sample.class","MidletTest$Wordy.class","notes.txt"),
			new ArrayList<String>(new java.util.TreeSet<String>(rows(list))));
		// Choosing a file that is neither a folder nor a class file leaves the same list on
		// screen.
		assertSame(list,select("notes.txt"));

		list=(List)press("Up",Command.BACK,1);
		assertTrue(rows(list).containsAll(Arrays.asList("apps/","docs/")));
		// Going up selects the folder that was just left.
		assertEquals("apps/",list.getString(list.getSelectedIndex()));
		// Three hundred files check that a large folder is listed in full.
		for (int i=0;i<300;i++)
			assertTrue(new File(apps.getParentFile(),"docs/"+i).createNewFile());
		assertEquals(300,((List)select("docs/")).size());
		list=(List)press("Up",Command.BACK,1);
		assertEquals("docs/",list.getString(list.getSelectedIndex()));
		list=(List)press("Up",Command.BACK,1);
		assertEquals("c/",list.getString(list.getSelectedIndex()));

		((CommandListener)midlet).commandAction(new Command("Logout",Command.BACK,1),list);
		// Logout at the roots ends the MIDlet, so the bridge no longer returns it.
		assertNotSame(midlet,MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void openListsTheStringConstantsInPoolOrderFromABackup() throws Exception {
		List strings=open("MidletTest$Sample.class");
		assertEquals("Strings class",strings.getTitle());
		assertEquals(Arrays.asList("Open","Save","Exit"),rows(strings));
		// The backup matches the class file byte for byte right after opening.
		assertArrayEquals(Files.readAllBytes(new File(apps,"MidletTest$Sample.class").toPath()),
			Files.readAllBytes(new File(apps,"MidletTest$Sample.class.bak").toPath()));

		press("Close",2);
		press("Yes",1);
		List empty=(List)select("MidletTest$Blank.class");
		assertEquals(0,empty.size());
		((CommandListener)midlet).commandAction(List.SELECT_COMMAND,empty);
		// Selecting in an empty list leaves that list on screen.
		assertSame(empty,screen());
	}

	@Test
	public void editStoresAskedTextAndCancelConfirmsADiscard() throws Exception {
		open("MidletTest$Wordy.class");
		// The full 768-character text reaches the edit box.
		assertEquals(Wordy.text(),((TextBox)select(Wordy.text())).getString());
		press("Cancel",2);
		press("Close",2);
		press("Yes",1);
		List strings=(List)select("MidletTest$Sample.class");
		TextBox box=(TextBox)select("Save");
		assertEquals("Editing",box.getTitle());
		assertEquals("Save",box.getString());
		// Cancelling with no change returns to the list without asking.
		assertSame(strings,press("Cancel",2));

		edit("Save","Store");
		assertEquals(Arrays.asList("Open","Store","Exit"),rows(strings));

		// The same TextBox comes back, so box is the editor on screen now.
		select("Store");
		box.setString("Keep");
		assertEquals("Cancel input?",text(press("Cancel",2)));
		assertSame(box,press("No",2));
		press("Cancel",2);
		assertSame(strings,press("Yes",1));
		assertEquals(Arrays.asList("Open","Store","Exit"),rows(strings));
	}

	@Test
	public void saveRewritesTheClassWithTheEditedTexts() throws Exception {
		open("MidletTest$Sample.class");
		edit("Open","Открыть файл");
		edit("Exit","Out");
		List strings=(List)press("Save",1);
		assertEquals("Strings class",strings.getTitle());

		final byte[] saved=Files.readAllBytes(new File(apps,"MidletTest$Sample.class").toPath());
		// A loader with a null parent cannot see the Sample class already loaded, so the rewritten
		// bytes are defined anew, with the name taken from the bytes.
		Class<?> sample=new ClassLoader(null) {
			Class<?> load() {
				return defineClass(null,saved,0,saved.length);
			}
		}.load();
		// A non-ASCII text and a changed string both come back, and the long, the double and the
		// untouched string keep their values.
		assertArrayEquals(new Object[] {"Открыть файл",1234567890123L,"Save",2.5e10,"Out"},
			(Object[])sample.getMethod("values").invoke(null));

		// A failed save keeps the edits marked unsaved
		edit("Save","Keep");
		// With the backup deleted, the save fails and shows the Mistake screen.
		assertTrue(new File(apps,"MidletTest$Sample.class.bak").delete());
		assertEquals("Mistake",press("Save",1).getTitle());
		((CommandListener)midlet).commandAction(new Command("Close",Command.SCREEN,2),strings);
		assertEquals("Exit without saving?",text(screen()));
	}

	@Test
	public void closeAsksBeforeLosingEditsAndKeepsOrDeletesTheBackup() throws Exception {
		List strings=open("MidletTest$Sample.class");
		edit("Open","Opened");
		assertEquals("Exit without saving?",text(press("Close",2)));
		assertSame(strings,press("No",2));
		press("Close",2);
		// After the edits are thrown away, the MIDlet asks about keeping the backup, and Yes keeps
		// it.
		assertEquals("Leave a spare file?",text(press("Yes",1)));
		assertEquals("Select the * .class file",press("Yes",1).getTitle());
		File backup=new File(apps,"MidletTest$Sample.class.bak");
		assertTrue(backup.exists());

		select("MidletTest$Sample.class");
		assertEquals("Leave a spare file?",text(press("Close",2)));
		List files=(List)press("No",2);
		assertEquals("Select the * .class file",files.getTitle());
		assertFalse(backup.exists());

		// The folder is gone by the time the table closes
		select("MidletTest$Sample.class");
		// Deleting the opened folder while the table is shown leads the close to an empty file
		// list, and Up then shows only docs/.
		for (File file : apps.listFiles())
			assertTrue(file.delete());
		assertTrue(apps.delete());
		press("Close",2);
		files=(List)press("Yes",1);
		assertEquals(0,files.size());
		assertEquals(Arrays.asList("docs/"),rows((List)press("Up",Command.BACK,1)));
	}

	@Test
	public void helpPagesOnAndWrapsToTheFirst() throws Exception {
		java.util.List<String> pages=new ArrayList<String>();
		Form help=(Form)press("Help",2);
		assertEquals("Help",help.getTitle());
		// Twelve presses collect twelve pages with eleven distinct texts, and the twelfth equals
		// the first, so help has eleven pages and wraps around.
		for (int i=0;i<=11;i++) {
			pages.add(text(help));
			help=(Form)press("Furthermore",2);
		}
		assertTrue(pages.get(1).startsWith("FAQ"));
		assertEquals(11,new java.util.HashSet<String>(pages).size());
		assertEquals(pages.get(0),pages.get(11));
		assertEquals("Select the * .class file",press("Close",1).getTitle());
	}

	@Test
	public void aboutShowsTheAlertAndDoneReturns() throws Exception {
		List files=(List)screen();
		Alert about=(Alert)press("About the program",3);
		assertEquals("About the program",about.getTitle());
		// The Alert's dismiss command goes through the display access, which is the listener the
		// Alert uses by default.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND,about);
		assertSame(files,screen());
	}

	/** Calls a public method of an object from another class loader, by name and count of arguments. */
	private static Object call(Object target,String name,Object... args) throws Exception {
		// getMethods lists public methods, including inherited ones, and the first match by name
		// and argument count wins. setAccessible lets a public method of a non-public
		// implementation class be called.
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name) && method.getParameterTypes().length==args.length) {
				method.setAccessible(true);
				return method.invoke(target,args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void withNoFileApiTheMistakeFormShowsAndLogoutEnds() throws Exception {
		// A phone of the emulator's own jar and the MIDlet alone: no JSR-75, no device API
		ClassLoader phone=new URLClassLoader(new URL[] {
			Headless.class.getProtectionDomain().getCodeSource().getLocation(),
			new File("target/classes").toURI().toURL()},ClassLoader.getSystemClassLoader().getParent());
		// Without --impl there is no file API, and the MIDlet opens on its Mistake screen.
		phone.loadClass(Headless.class.getName()).getMethod("main",String[].class).invoke(null,(Object)new String[] {"Midlet"});
		Class<?> bridge=phone.loadClass(MIDletBridge.class.getName()),phoneMIDlet=phone.loadClass(MIDlet.class.getName());
		Method current=bridge.getMethod("getCurrentMIDlet");
		Object midlet=current.invoke(null);
		Object display=phone.loadClass(Display.class.getName()).getMethod("getDisplay",phoneMIDlet).invoke(null,midlet);
		CountDownLatch done=new CountDownLatch(1);
		// Runnable comes from the bootstrap loader, so the lambda fits both emulators.
		call(display,"callSerially",(Runnable)done::countDown);
		assertTrue(done.await(10,TimeUnit.SECONDS));
		Object form=call(display,"getCurrent");
		assertEquals("Mistake",call(form,"getTitle"));
		assertEquals("Unknown file sistem!\n",call(call(form,"get",0),"getText"));

		Object logout=phone.loadClass(Command.class.getName()).getConstructor(String.class,int.class,int.class)
			.newInstance("Logout",Command.SCREEN,1);
		Object access=bridge.getMethod("getMIDletAccess",phoneMIDlet).invoke(null,midlet);
		// Logout goes through the display access of the second emulator, and afterwards its bridge
		// no longer returns that MIDlet.
		call(call(access,"getDisplayAccess"),"commandAction",logout,form);
		assertNotSame(midlet,current.invoke(null));
	}
}
