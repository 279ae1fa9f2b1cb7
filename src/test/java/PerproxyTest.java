import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the main window through its own controls and talks to the proxy over sockets on 127.0.0.1.
 */
public class PerproxyTest {
	static HttpServer origen=null;
	static String web="";
	static AtomicInteger pedidas=new AtomicInteger();
	// Headers that cortar sends before "parte"
	static final String cortada="HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n";
	Perproxy p=null;
	int puerto;

	@BeforeClass
	public static void arrancarOrigen() throws Exception {
		origen=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		origen.createContext("/",ex -> {
			pedidas.incrementAndGet();
			byte [] cuerpo=(ex.getRequestMethod()+" "+ex.getRequestURI()+" "
				+new String(ex.getRequestBody().readAllBytes(),StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
			ex.getResponseHeaders().add("X-Metodo",ex.getRequestMethod());
			ex.sendResponseHeaders(201,cuerpo.length);
			ex.getResponseBody().write(cuerpo);
			ex.close();
		});
		origen.start();
		web="http://127.0.0.1:"+origen.getAddress().getPort();
	}

	@AfterClass
	public static void pararOrigen() {
		origen.stop(0);
	}

	@Before
	public void abrirVentana() {
		p=new Perproxy();
		p.tpuerto.setText("0");
		iniciar();
	}

	@After
	public void cerrarVentana() {
		pulsar("Stop");
		p.cerrarLog();
		p.dispose();
	}

	void pulsar(String etiqueta) {
		Button b=boton(p,etiqueta);
		b.dispatchEvent(new ActionEvent(b,ActionEvent.ACTION_PERFORMED,b.getLabel()));
	}

	static Button boton(Container c,String etiqueta) {
		for(Component h: c.getComponents()) {
			if(h instanceof Button && ((Button)h).getLabel().equals(etiqueta)) return (Button)h;
			Button b=h instanceof Container? boton((Container)h,etiqueta) : null;
			if(b!=null) return b;
		}
		return null;
	}

	void iniciar() {
		pulsar("Iniciar proxy");
		String estado=p.lestado.getText();
		assertTrue(estado,estado.startsWith("Proxy escuchando en el puerto "));
		puerto=Integer.parseInt(estado.substring(estado.lastIndexOf(' ')+1));
	}

	// Sends the request to the proxy and returns what it answers until it closes (at most 1 MB)
	String pedir(String peticion) throws Exception {
		try(Socket s=new Socket("127.0.0.1",puerto)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write(peticion.getBytes(StandardCharsets.ISO_8859_1));
			return new String(s.getInputStream().readNBytes(1<<20),StandardCharsets.ISO_8859_1);
		}
	}

	// Server on 127.0.0.1 that answers its first connection with the text and "parte", then resets it
	static ServerSocket cortar(String cabeceras) throws Exception {
		ServerSocket ss=new ServerSocket(0,1,InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try(ServerSocket l=ss; Socket s=ss.accept()) {
				s.getOutputStream().write((cabeceras+"parte").getBytes());
				Thread.sleep(500);
				s.setSoLinger(true,0);
			} catch(Exception e) { }
		}).start();
		return ss;
	}

	@Test
	public void getDevuelveLaPaginaYVerPeticionesLaMuestra() throws Exception {
		p.cdet.setState(true);
		String r=pedir("GET "+web+"/pagina?a=1 HTTP/1.0\r\nHost: x\r\n\r\n");
		assertTrue(r,r.startsWith("HTTP/1.1 201"));
		assertTrue(r,r.endsWith("\r\n\r\nGET /pagina?a=1 "));
		assertTrue(p.tpet.getText(),p.tpet.getText().contains("GET "+web+"/pagina?a=1 HTTP/1.0"));
		assertTrue(p.lestado.getText().contains("GET "+web+"/pagina?a=1"));
		assertEquals(cortada+"parte",pedir("GET http://127.0.0.1:"+cortar(cortada).getLocalPort()+"/ HTTP/1.0\r\n\r\n"));
	}

	@Test
	public void postYPutLlevanSuCuerpoAlOrigen() throws Exception {
		for(String metodo: new String[] {"POST","PUT"}) {
			String r=pedir(metodo+" "+web+"/datos HTTP/1.0\r\nContent-Length: 9\r\n\r\nclave=uno");
			assertTrue(r,r.startsWith("HTTP/1.1 201"));
			assertTrue(r,r.endsWith(metodo+" /datos clave=uno"));
			r=pedir(metodo+" http://127.0.0.1:"+cortar(cortada).getLocalPort()+"/ HTTP/1.0\r\nContent-Length: 1\r\n\r\nx");
			assertEquals(cortada+"parte",r);
		}
	}

	@Test
	public void connectReenviaEnAmbosSentidos() throws Exception {
		try(ServerSocket destino=new ServerSocket(0,1,java.net.InetAddress.getByName("127.0.0.1"));
			Socket s=new Socket("127.0.0.1",puerto)) {
			s.setSoTimeout(20000);
			OutputStream os=s.getOutputStream();
			InputStream is=s.getInputStream();
			os.write(("CONNECT 127.0.0.1:"+destino.getLocalPort()+" HTTP/1.0\r\n\r\n").getBytes());
			String establecida="HTTP/1.0 200 Connection established\r\nProxy-agent: Perproxy/1.0\r\n\r\n";
			assertEquals(establecida,new String(is.readNBytes(establecida.length()),StandardCharsets.ISO_8859_1));
			try(Socket d=destino.accept()) {
				os.write("hola".getBytes());
				assertEquals("hola",new String(d.getInputStream().readNBytes(4)));
				d.getOutputStream().write("adios".getBytes());
				assertEquals("adios",new String(is.readNBytes(5)));
			}
		}
	}

	@Test
	public void getDeFtpDevuelveElFichero() throws Exception {
		FakeFtpServer ftp=new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("usuario","clave","/"));
		UnixFakeFileSystem fs=new UnixFakeFileSystem();
		fs.add(new FileEntry("/dir/fichero.txt","contenido del fichero"));
		ftp.setFileSystem(fs);
		ftp.start();
		try {
			String r=pedir("GET ftp://usuario:clave@127.0.0.1:"+ftp.getServerControlPort()+"/dir/fichero.txt HTTP/1.0\r\n\r\n");
			assertEquals("contenido del fichero",r);
		} finally {
			ftp.stop();
		}
		// An FTP server whose data connection is reset after "parte"
		ServerSocket datos=cortar(""), control=new ServerSocket(0,1,InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try(ServerSocket l=control; Socket s=control.accept()) {
				BufferedReader orden=new BufferedReader(new InputStreamReader(s.getInputStream()));
				OutputStream respuesta=s.getOutputStream();
				respuesta.write("220 hola\r\n".getBytes());
				for(String o=orden.readLine(); o!=null; o=orden.readLine())
					respuesta.write((o.startsWith("USER")? "331 clave\r\n" : o.startsWith("RETR")? "150 va\r\n426 cortada\r\n"
						: o.startsWith("EPSV")? "229 Entering Extended Passive Mode (|||"+datos.getLocalPort()+"|)\r\n" : "230 vale\r\n").getBytes());
			} catch(Exception e) { }
		}).start();
		assertEquals("parte",pedir("GET ftp://usuario:clave@127.0.0.1:"+control.getLocalPort()+"/dir/fichero.txt HTTP/1.0\r\n\r\n"));
	}

	@Test
	public void headLoContestaElProxy() throws Exception {
		String r=pedir("HEAD "+web+"/ HTTP/1.0\r\n\r\n");
		assertTrue(r,r.matches("HTTP/1.0 200 OK\nDate: [A-Z][a-z]{2}, \\d\\d [A-Z][a-z]{2} \\d{4} \\d\\d:\\d\\d:\\d\\d GMT\n"
			+"Server: Perproxy R.L. Montero\r\n\n"));
	}

	@Test
	public void deleteYOptionsDevuelvenLasCabecerasDelOrigen() throws Exception {
		for(String metodo: new String[] {"DELETE","OPTIONS"}) {
			String r=pedir(metodo+" "+web+"/recurso HTTP/1.0\r\n\r\n");
			assertTrue(r,r.startsWith("HTTP/1.1 201"));
			assertTrue(r,r.contains("X-metodo: "+metodo+"\r\n"));
			assertTrue(r,r.endsWith("\r\n\r\n"));
		}
	}

	@Test
	public void unaPalabraDelFiltroDeniegaLaPagina() throws Exception {
		p.tfil.setText("casino\nApuestas");
		int antes=pedidas.get();
		String r=pedir("GET "+web+"/apuestas/hoy HTTP/1.0\r\n\r\n");
		assertTrue(r,r.contains("Esta p&aacute;gina no est&aacute; autorizada"));
		assertEquals(antes,pedidas.get());
	}

	@Test
	public void soloPasanLasDireccionesDeLosRangos() throws Exception {
		String peticion="GET "+web+"/ HTTP/1.0\r\n\r\n";
		p.ctodas.setState(false);
		p.tini[0].setText("10.0.0.1");
		p.tfin[0].setText("10.0.0.9");
		p.tini[1].setText("127.0.0.1");
		p.tfin[1].setText("no es una direccion");
		pulsar("Stop");
		iniciar();
		assertTrue(pedir(peticion).contains("Su ordenador no est&aacute; autorizado"));
		p.tini[2].setText("126.255.255.255");
		p.tfin[2].setText("127.0.0.1");
		pulsar("Stop");
		iniciar();
		assertTrue(pedir(peticion).startsWith("HTTP/1.1 201"));
	}

	@Test
	public void errores503y400() throws Exception {
		ServerSocket libre=new ServerSocket(0);
		libre.close();
		String r=pedir("GET http://127.0.0.1:"+libre.getLocalPort()+"/ HTTP/1.0\r\n\r\n");
		assertTrue(r,r.startsWith("HTTP/1.0 503 Service Unavailable"));
		for(String peticion: new String[] {"GET\r\n\r\n","GET /pagina HTTP/1.0\r\n\r\n","TRACE "+web+"/ HTTP/1.0\r\n\r\n"}) {
			r=pedir(peticion);
			assertTrue(r,r.startsWith("HTTP/1.0 200 OK") && r.contains("Compruebe que ha escrito correctamente"));
		}
	}

	@Test
	public void elLogGuardaCadaPeticionHastaCerrarlo() throws Exception {
		File log=File.createTempFile("perproxy",".log");
		log.deleteOnExit();
		p.abrirLog(log.getPath());
		pedir("GET "+web+"/uno HTTP/1.0\r\n\r\n");
		pulsar("Cerrar log");
		pedir("GET "+web+"/dos HTTP/1.0\r\n\r\n");
		String texto=new String(Files.readAllBytes(log.toPath()));
		assertTrue(texto,texto.matches("\\d+ \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d GMT /127.0.0.1 GET "+web+"/uno HTTP/1.0\r\n"));
	}

	@Test
	public void stopLiberaElPuertoYUnPuertoQueNoEsNumeroNoArranca() throws Exception {
		pulsar("Stop");
		assertEquals("Proxy detenido",p.lestado.getText());
		p.hilo.join(5000);
		try {
			pedir("GET "+web+"/ HTTP/1.0\r\n\r\n");
			assertTrue("el puerto sigue abierto",false);
		} catch(ConnectException e) { }
		p.tpuerto.setText("ochenta");
		pulsar("Iniciar proxy");
		assertEquals("No se puede iniciar el proxy en el puerto ochenta",p.lestado.getText());
		assertTrue(p.ss.isClosed());
	}

	// Handles this process holds open on lpt1:, waiting up to 5 s for them to be closed
	static long abiertosEnLpt1() throws Exception {
		long n=1;
		for(int i=0;i<100 && n>0;i++) {
			Thread.sleep(50);
			try(Stream<Path> fds=Files.list(Paths.get("/proc/self/fd"))) {
				n=fds.filter(fd -> { try { return Files.readSymbolicLink(fd).toString().endsWith("/lpt1:"); } catch(Exception e) { return false; } }).count();
			}
		}
		return n;
	}

	@Test
	public void imprimirEscribeEnLpt1YLoCierra() throws Exception {
		File lpt1=new File("lpt1:");
		pulsar("Imprimir");
		try {
			for(int i=0;i<100 && !lpt1.exists();i++) Thread.sleep(50);
			assertEquals(0,abiertosEnLpt1());
			p.tpet.setText("primera\nsegunda");
			pulsar("Imprimir");
			String texto="";
			for(int i=0;i<100 && !texto.contains("\f");i++) {
				Thread.sleep(50);
				if(lpt1.exists()) texto=new String(Files.readAllBytes(lpt1.toPath()));
			}
			assertEquals("primera\r\nsegunda"+System.lineSeparator()+"\f"+System.lineSeparator(),texto);
			assertEquals(0,abiertosEnLpt1());
		} finally {
			lpt1.delete();
		}
	}

	@Test
	public void impreTextNoDuplicaLosRetornos() {
		assertEquals("a\r\nb\r\nc\r\n",Varios.impreText("a\nb\r\nc\n"));
	}
}
