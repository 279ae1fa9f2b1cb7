import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.StringTokenizer;

/**
 * Main window: the port, the allowed client addresses and the buttons of the help; its thread
 * listens on the port and hands each connection to a new Cwebproxy.
 */
class Perproxy extends Frame implements Runnable, ActionListener {
	static final long serialVersionUID=0;
	TextField tpuerto=null;
	Checkbox ctodas=null;
	TextField [] tini=new TextField[4];
	TextField [] tfin=new TextField[4];
	Checkbox cdet=null;
	TextArea tpet=null;
	Label lestado=null;
	TextArea tfil=null;
	AreaLogp tr=null;
	long [] ipini=new long[4];
	long [] ipfin=new long[4];
	ServerSocket ss=null;
	PrintWriter pe=null;
	Thread hilo=null;
	String [] botones={"Iniciar proxy","Stop","Guardar log en...","Cerrar log","Guardar peticiones",
		"Borrar peticiones","Filtro","Imprimir","Ayuda"};
	Font fuente=new Font("SansSerif",Font.BOLD,11);

	public Perproxy(){
		super("Perproxy");
		setFont(fuente);
		setBackground(new Color(220,220,240));
		Panel pdatos=new Panel(new GridLayout(6,3));
		tpuerto=new TextField("8080");
		ctodas=new Checkbox("Todas",true);
		pdatos.add(new Label("Puerto:"));
		pdatos.add(tpuerto);
		pdatos.add(ctodas);
		for(int i=0;i<4;i++){
			tini[i]=new TextField();
			tfin[i]=new TextField();
			pdatos.add(new Label("Direcciones IP "+(i+1)+":"));
			pdatos.add(tini[i]);
			pdatos.add(tfin[i]);
		}
		cdet=new Checkbox("Ver peticiones",false);
		pdatos.add(cdet);
		add(pdatos,"North");
		tpet=new TextArea(10,60);
		add(tpet,"Center");
		Panel pbotones=new Panel(new GridLayout(3,3));
		for(int i=0;i<botones.length;i++){
			Button b=new Button(botones[i]);
			b.addActionListener(this);
			pbotones.add(b);
		}
		lestado=new Label("Proxy detenido");
		Panel psur=new Panel(new BorderLayout());
		psur.add(pbotones,"Center");
		psur.add(lestado,"South");
		add(psur,"South");
		tr=new AreaLogp(tpet,lestado);
		tfil=new TextArea(5,30);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e){
				System.exit(0);
			}
		});
		pack();
		setLocation(100,100);
		setVisible(true);
	}

	public static void main(String [] args){
		new Perproxy();
	}

	public void actionPerformed(ActionEvent e){
		String boton=e.getActionCommand();
		if(boton.equals("Iniciar proxy")) iniciar();
		if(boton.equals("Stop")) parar();
		if(boton.equals("Guardar log en...")){
			FileDialog fd=new FileDialog(this,"Guardar log en...",FileDialog.SAVE);
			fd.setFile("perproxy.log");
			fd.setVisible(true);
			if(fd.getDirectory()!=null && fd.getFile()!=null)
				abrirLog(fd.getDirectory()+fd.getFile());
		}
		if(boton.equals("Cerrar log")) cerrarLog();
		if(boton.equals("Guardar peticiones")) new GuardarTexto(this,tpet);
		if(boton.equals("Borrar peticiones")) tpet.setText("");
		if(boton.equals("Filtro")) new Filtro(tfil);
		if(boton.equals("Imprimir")) new ImprimirTexto(tpet);
		if(boton.equals("Ayuda")) new AyudaPerproxy(this,"Ayuda de Perproxy");
	}

	public void iniciar(){
		try{
			ss=new ServerSocket(Integer.parseInt(tpuerto.getText().trim()));
		}
		catch(Exception e){
			tr.setTexto("No se puede iniciar el proxy en el puerto "+tpuerto.getText());
			return;
		}
		// A range with a field that is not an address lets nobody in
		for(int i=0;i<4;i++){
			ipini[i]=numeroIP(tini[i].getText());
			ipfin[i]=numeroIP(tfin[i].getText());
			if(ipini[i]<0 || ipfin[i]<0){
				ipini[i]=1;
				ipfin[i]=0;
			}
		}
		if(ctodas.getState()){
			ipini[0]=0;
			ipfin[0]=4294967295L;
		}
		hilo=new Thread(this);
		hilo.setPriority(4);
		hilo.start();
		tr.setTexto("Proxy escuchando en el puerto "+ss.getLocalPort());
	}

	// Dotted IPv4 address as the number Cwebproxy.run compares; -1 if it is not one
	public long numeroIP(String s){
		StringTokenizer st=new StringTokenizer(s.trim(),".");
		long n=0;
		if(st.countTokens()!=4) return -1;
		try{
			for(int i=0;i<4;i++){
				int b=Integer.parseInt(st.nextToken());
				if(b<0 || b>255) return -1;
				n=n*256+b;
			}
		}
		catch(NumberFormatException e){
			return -1;
		}
		return n;
	}

	public void run(){
		// Ends when Stop closes the server socket
		try{
			while(true)
				new Cwebproxy(ss.accept(),tr,ipini,ipfin,cdet,pe,tfil);
		}
		catch(Exception e){
		}
	}

	public void parar(){
		try{
			ss.close();
		}
		catch(Exception e){
		}
		tr.setTexto("Proxy detenido");
	}

	public void abrirLog(String fichero){
		cerrarLog();
		try{
			pe=new PrintWriter(new FileOutputStream(fichero,true),true);
		}
		catch(Exception e){
			new ErrorGuardar(this,"Error","No puedo crear "+fichero);
		}
	}

	public void cerrarLog(){
		if(pe!=null) pe.close();
		pe=null;
	}
}
