/*
 * Lets a user browse directories on a remote host and put a chosen path into a text component.
 * Each listing comes from running "ls -FL" on the current directory through SendCommand with the
 * Project, and its lines, type markers included, fill the list model. Selecting an entry
 * writes its full path into a read-only field, double-clicking a directory moves into it, and Back
 * strips the last path component, falling back to the remote pwd output. Open copies the field
 * into the target and closes the dialog. The current directory string is shared state that every
 * listing and path is built from.
 */
package edu.harvard.mgh.purcell.gplink.mainGUI;

import edu.harvard.mgh.purcell.gplink.base_form.GeneralUtil;
import edu.harvard.mgh.purcell.gplink.data.Project;
import edu.harvard.mgh.purcell.gplink.data.SendCommand;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class RemoteFileChooser extends JDialog{
	/**
	 * Receives the contents of the info field when Open accepts the selection.
	 */
	private JTextComponent target;
	private JList<String> fileList;
	private DefaultListModel<String> editableList;
	private Project data;
	private JPanel nav;
	private JPanel buttons;
	private JTextField info;
	/**
	 * Current remote directory; listings, the info path and Back navigation are all computed from
	 * it, and when it is empty a selected entry's path is its bare name.
	 */
	private String dir;
	/**
	 * When false, Open ignores a selected directory entry.
	 */
	private boolean pickDir;

	/**
	 * Builds, packs and shows the dialog at once, so construction already runs the first remote
	 * listing.
	 */
	public RemoteFileChooser(Dialog f,Project d,JTextComponent t,String currentDir,boolean selectDir){
		super(f,"Choose Remote File");
		this.fillContent(d,t,currentDir,selectDir);
		this.pack();
		this.setVisible(true);
	}
	public RemoteFileChooser(Frame f,Project d,JTextComponent t,String currentDir,boolean selectDir){
		super(f,"Choose Remote File");
		this.fillContent(d,t,currentDir,selectDir);
		this.pack();
		this.setVisible(true);
	}
	/**
	 * Order matters: the info field, list model and list must exist before createContent fills
	 * them, and createNav and createButtons must build their panels before those panels are added.
	 */
	private void fillContent(Project d,JTextComponent t,String currentDir,boolean selectDir){
		this.data=d;
		this.dir=currentDir;
		this.pickDir=selectDir;
		this.info=new JTextField(30);
		this.info.setEditable(false);
		this.editableList=new DefaultListModel<String>();
		this.fileList=new JList<String>(this.editableList);
		this.fileList.addMouseListener(this.pickAFile);
		this.fileList.addListSelectionListener(this.populateinfo);
		this.target=t;
		this.createContent();
		this.createNav();
		this.createButtons();
		this.setLayout(new BorderLayout());
		this.getContentPane().add(new JScrollPane(this.fileList),BorderLayout.CENTER);
		this.getContentPane().add(this.nav,BorderLayout.PAGE_START);
		this.getContentPane().add(this.buttons,BorderLayout.PAGE_END);		
	}
	/**
	 * Only double-clicks act here, calling fileSelect(false) to descend into a selected directory;
	 * single clicks reach the selection listener instead.
	 */
	private MouseListener pickAFile=new MouseListener(){
		@Override
		public void mouseClicked(MouseEvent e) {
			if(e.getClickCount()==2){
				RemoteFileChooser.this.fileSelect(false);
			}
		}
		@Override
		public void mouseEntered(MouseEvent arg0) {}
		@Override
		public void mouseExited(MouseEvent arg0) {}
		@Override
		public void mousePressed(MouseEvent arg0) {}
		@Override
		public void mouseReleased(MouseEvent arg0) {}
	};
	private ActionListener openAFile=new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent event) {
			// Directories are recognised by the "/" that ls -F appends; with pickDir false such a
			// selection does nothing and the dialog stays open.
			if(RemoteFileChooser.this.pickDir||!RemoteFileChooser.this.selectedIsDirectory()){
				RemoteFileChooser.this.target.setText(RemoteFileChooser.this.info.getText());
				RemoteFileChooser.this.dispose();
			}
		}
	};
	private ActionListener closeDialog=new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e) {
			RemoteFileChooser.this.dispose();
		}
	};
	private ActionListener goToParent=new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent event) {
			// The root has no parent, so the listing is left unchanged.
			if(RemoteFileChooser.this.dir.equals("/")){return;}
			// Removes the last component, e.g. "/home/a/b" becomes "/home/a", while "/data"
			// becomes "", which the check below turns into "/".
			String newDir=RemoteFileChooser.this.dir.replaceFirst("/[^/]+$", "");
			// When nothing could be stripped, as with "~", or the result is "~/", the directory is
			// first resolved to an absolute path with pwd on the remote host and that path is
			// stripped instead.
			if(newDir.equals(RemoteFileChooser.this.dir)||newDir.equals("~/")){
				newDir=RemoteFileChooser.this.getFullName();
				newDir=newDir.replaceFirst("/[^/]+$", "");
			}
			if(newDir.equals("")){newDir="/";}
			RemoteFileChooser.this.dir=newDir;
			RemoteFileChooser.this.createContent();
		}		
	};
	private ListSelectionListener populateinfo=new ListSelectionListener(){
		@Override
		public void valueChanged(ListSelectionEvent event) {
			String name=RemoteFileChooser.this.fileList.getSelectedValue();
			if(name==null){return;}
			// strip the type marker appended by "ls -F"
			if(	    name.endsWith("/")
				||	name.endsWith("@")
				||	name.endsWith("*")
				||	name.endsWith("=")
				||	name.endsWith("%")
				||	name.endsWith("|")){name=name.substring(0,name.length()-1);
			}
			// Names without a marker are used as they are. Example: dir "/home/a" and entry
			// "docs/" give "/home/a/docs".
			if(RemoteFileChooser.this.dir.equals("")){RemoteFileChooser.this.info.setText(name);}
			else{RemoteFileChooser.this.info.setText(RemoteFileChooser.this.dir+"/"+name);}
		}
	};
	/**
	 * Runs pwd in the quoted current directory through SendCommand and returns the first line of
	 * its output, or dir itself when there is none.
	 */
	private String getFullName() {
		String cmd="cd "+RemoteFileChooser.quotePath(this.dir)+" && pwd";
		SendCommand getPath=new SendCommand(cmd,this.data);
		getPath.execute();
		if(getPath.outputLines.isEmpty()){return this.dir;}
		return getPath.outputLines.get(0);
	}
	/**
	 * -F appends type markers such as "/" for directories, and -L follows symbolic links, so a
	 * link to a directory is listed with "/"; the command's output lines are returned as they are.
	 */
	private  Vector<String> getFileContent(String filename){
		String cmd="ls -FL "+RemoteFileChooser.quotePath(filename);
		SendCommand getFiles=new SendCommand(cmd,this.data);
		getFiles.execute();
		return getFiles.outputLines;
	}
	/**
	 * Wraps the path in single quotes for the remote shell and writes each embedded quote as '\'',
	 * but keeps a leading "~/" outside the quotes so the shell still expands it; e.g. "~/my dir"
	 * becomes "~/'my dir'". Null gives "", and "", "~" and "~/" come back unquoted.
	 */
	private static String quotePath(String path){
		if(path==null||path.isEmpty()||path.equals("~")){return path==null?"":path;}
		String prefix="";
		String rest=path;
		if(rest.startsWith("~/")){prefix="~/";rest=rest.substring(2);}
		if(rest.isEmpty()){return prefix;}
		return prefix+"'"+rest.replace("'","'\\''")+"'";
	}
	/**
	 * When selectDir is false and a directory is selected, the info path becomes the new dir and
	 * the listing reloads; the next line then sets the info text from the current selection, if
	 * any.
	 */
	private void fileSelect(boolean selectDir){
		if((this.selectedIsDirectory())&&(!selectDir)){this.dir=this.info.getText();this.createContent();}			
		if(this.fileList.getSelectedValue()!=null){this.populateinfo.valueChanged(null);}
	}
	/**
	 * True when the selected entry contains "/", the marker ls -F gives directories; false when
	 * nothing is selected.
	 */
	public boolean selectedIsDirectory(){
		if(this.fileList.getSelectedValue()==null){return false;}
		return this.fileList.getSelectedValue().contains("/");
	}
	private void createNav(){
		this.nav=new JPanel();
		JButton up=new JButton("Back");
		up.addActionListener(this.goToParent);
		this.nav.add(up);
	}
	private void createButtons(){
		this.buttons=new JPanel();
		JButton ok=new JButton("Open");
		ok.addActionListener(this.openAFile);
		JButton cancel=new JButton("Cancel");
		cancel.addActionListener(this.closeDialog);
		this.buttons.add(this.info);
		this.buttons.add(ok);
		this.buttons.add(cancel);
	}
	/**
	 * Reloads the listing for dir into the list model, resets the info field to dir and scrolls
	 * back to the first entry; it runs from fillContent, Back and directory double-clicks.
	 */
	private void createContent(){
		Vector<String> files=this.getFileContent(this.dir);
		this.fileList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		this.fileList.setLayoutOrientation(JList.VERTICAL);
		this.editableList.removeAllElements();
		for(String current :files){this.editableList.addElement(current);}
		this.info.setText(this.dir);
		this.fileList.ensureIndexIsVisible(0);		
	}
}
