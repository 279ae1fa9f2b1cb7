/*
 * Saves a TextArea's contents to a file the user picks, on a separate low-priority thread. The
 * constructor captures the text and starts the thread, which calls fguardar(). fguardar() shows
 * the save dialog, writes the text and reports any failure through ErrorGuardar.
 */
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.io.FileOutputStream;
import java.io.PrintWriter;

class GuardarTexto implements Runnable {
	Thread hilo=null;
	FileOutputStream fe=null;
    PrintWriter pe=null;
    FileDialog fd=null;
	String sdirectorio="";
	Frame fr=null;
	String texto="";
	public GuardarTexto(Frame fr, TextArea area){
		this.fr=fr;
		// The text is captured here, before the thread starts, so edits made while the dialog is
		// open are not saved.
		texto=Varios.impreText( area.getText() );
        hilo=new Thread(this);
        hilo.setPriority(2);
        hilo.start();
	}
    public void run(){
    	fguardar();
    }
    public void fguardar(){
	    fd = new FileDialog(fr, "Guardar en...", FileDialog.SAVE);
    	fd.setLocation(150,150);
    	fd.setFile("log.txt");
		fd.setVisible(true);
	    // The path is built before the null check, but it is only used after that check passes.
	    sdirectorio=fd.getDirectory()+fd.getFile();
	    if (fd.getDirectory()==null || fd.getFile()==null)//no se ha aceptado el dialogo de guardar
	    	return;
		try{
	      	fe=new FileOutputStream(sdirectorio);
		}
	    catch (Exception e){
	      	// "\007" is the ASCII bell, an audible alert alongside the error window.
	      	System.out.print("\007");
	      	new ErrorGuardar(fr,"Error","No puedo crear " + sdirectorio);
	      	return;
	    }
	   	pe=new PrintWriter(fe,true);
	    pe.println(texto);
	    pe.flush();
	    // PrintWriter does not throw on write errors, so checkError() is the only way a failed
	    // write is detected.
	    if (pe.checkError())
	    	new ErrorGuardar(fr,"Error","No puedo guardar " + sdirectorio);
	    try{
	    	fe.close();
		}
	    catch (Exception e){
	    	System.out.print("\007");
	    }
    }
}
