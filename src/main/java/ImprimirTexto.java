/*
 * Sends a TextArea's text to the "lpt1:" device on a low-priority thread. The text is read when
 * the thread runs, not when the object is built. Newlines are turned into CRLF pairs, and a form
 * feed ends the page.
 */
import java.awt.TextArea;
import java.io.FileOutputStream;
import java.io.PrintWriter;

class ImprimirTexto implements Runnable{
	TextArea ta=null;
	Thread hilo=null;
	FileOutputStream fe=null;
    PrintWriter pe=null;
	String rimpre="";
	public ImprimirTexto(TextArea ta){
		this.ta=ta;
        hilo=new Thread(this);
        hilo.setPriority(2);
        hilo.start();
	}
    public void run(){
    	fimprimir();
    }
    public void fimprimir(){
		// The conversion runs before the device is opened, so the text is already prepared when
		// writing begins.
		rimpre=impText(ta.getText());
		try{
	      	fe=new FileOutputStream("lpt1:");
		}
	    catch (Exception e){
	    	System.out.print("\007");
	    	new ErrorGuardar(null,"Error","No puedo imprimir en lpt1:");
	    	return;
	    }
    	pe=new PrintWriter(fe,true);
    	// Empty or single-space text prints nothing; the device is closed again.
    	if (ta.getText().equals("") || ta.getText().equals(" ")) {
    		pe.close();
    		return;
    	}
    	pe.println(rimpre);
    	// Salto de página
    	pe.println('\f');
    	pe.flush();
    	pe.close();
    }
	/**
	 * Builds the result one character at a time, replacing each '\n' with "\r\n"; for example,
	 * "a\nb" becomes "a\r\nb".
	 */
	public String impText(String s){
		String s1="";
		for (int i=0;i<s.length();i++){
			if (s.charAt(i)=='\n')
				s1=s1+"\r\n";
			else
				s1=s1+s.charAt(i);
		}
		return s1;
	}
}
