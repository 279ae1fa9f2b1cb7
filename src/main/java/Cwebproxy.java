/*
 * Serves one proxy client on its own thread. The constructor starts the thread, and run checks the
 * client's IPv4 address against four allowed ranges, reads and trims the request headers, logs the
 * request line, and rejects URLs that contain a filtered word. It then dispatches by method to a
 * handler that opens a server socket, a URL stream or a tunnel. The handlers share instance
 * fields: the header array cabec and its count numCabeceras, the parsed command, URL and version,
 * and the client streams dis and ps. So run must fill cabec before any handler runs, and each
 * handler then overwrites cabec with the server's response headers. Most paths end by closing the
 * client socket, but the tunnel path leaves it open with ClienteServidor.
 */
import java.awt.Checkbox;
import java.awt.TextArea;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.StringTokenizer;

class Cwebproxy implements Runnable {

    /**
     * Buffer size for the client-side bis and bos streams built in postputConexion and
     * obtenerCabe.
     */
    final int tambuf = 2048;
    int tamano;
    /**
     * Body length still to forward for POST/PUT; Long.MAX_VALUE means copy until the client stream
     * ends.
     */
    long ltamano = 0;
    long bytesCliente = 0;
    Socket so = null;
    Socket pso = null;
    InputStream is = null;
    OutputStream os = null;
    BufferedInputStream  bis = null;
    BufferedOutputStream bos = null;
    DataInputStream dis = null;
    BufferedReader  pdis = null;
    PrintWriter     ps = null;
    PrintWriter     pe = null;
    InputStream  pis = null;
    OutputStream pos = null;
    String peticion = "";
    String respuesta = "";
    AreaLogp tr = null;
    Thread hilo = null;
    StringTokenizer pet = null;
    String comando = "";

    byte [] datos;
    int numLeidos;
    int nelem;
    int puerto;
    boolean error;
    URL purl = null;
    String spurl = "";

    /**
     * Parallel arrays of inclusive start/end bounds in the numeric form of conexion; run reads
     * indexes 0 to 3, so each needs at least four entries.
     */
    long [] ipini;
    long [] ipfin;

    long conexion;
    InetAddress icliente;
    byte [] direc;
    String dirip = "";
    String diripcli = "";
    StringTokenizer sdirip = null;
    int prim, segu, terc, cuar;
    String vprot = "";

    URLConnection urlco = null;
    StringBuffer cabecera = null;
    int numCabeceras;
    /**
     * Holds the request headers first and then, reused by each handler, the response headers; only
     * the first numCabeceras entries are meaningful.
     */
    String [] cabec = new String[1000];
    String cabecer = "";
    byte [] cuerpo;

    int contador;
    boolean conecta = false;

    String ordenador = "";
    StringTokenizer spurlo = null;
    byte byteCliente;

    Checkbox cdet = null;

    String [] dia = { "Sun" , "Mon" , "Tue", "Wed", "Thu", "Fri", "Sat" };
    TextArea tfil = null;


    /**
     * Stores the shared log area, allowed ranges, detail checkbox, optional log writer and filter
     * area, then starts the handler thread at priority 3. A null socket leaves the object inert
     * and starts no thread.
     */
    public Cwebproxy(Socket so, AreaLogp tr, long [] ipini, long [] ipfin, Checkbox cdet,
                     PrintWriter pe, TextArea tfil) {
        this.so = so;
        if(this.so == null)
            return ;
        this.tr = tr;
        this.ipini = ipini;
        this.ipfin = ipfin;
        this.cdet = cdet;
        this.pe = pe;
        this.tfil = tfil;
        hilo = new Thread(this);
        hilo.setPriority(3);
        hilo.start();
    }


    /**
     * Sends a fixed HTML page saying the client computer is not authorized, then closes the client
     * socket; run calls it when the address lies outside every allowed range.
     */
    public void mensajeError442() {

        ps.println("HTTP/1.0 200 OK");
        ps.println(Varios.darFecha());
        ps.println("Server: Perproxy R.L. Montero");
        // The Content-Length value is a literal, so it is not recomputed when the body text
        // changes.
        ps.println("Content-Length: 320");
        // Passing "\r\n" to println produces the empty line that ends the header block; the other
        // header lines end with the platform separator that println appends.
        ps.println("Content-Type: text/html\r\n");

        ps.println("<html><head><title>HTTP 400 Solicitud incorrecta</title></head><body>");
        ps.println("<font face=\"Verdana, Arial\" size=\"5\">");
        ps.println("<p>&nbsp;<br><b>No se puede mostrar la p&aacute;gina</b></font><p><hr>&nbsp;<br>");
        ps.println("<font face=\"Verdana, Arial\" size=\"2\">");
        ps.println("Su ordenador no est&aacute; autorizado en el servidor Perproxy</font>");
        ps.println("</body></html>");

        ps.flush();
        cerrarSoc();
    }



    /**
     * Sends the fixed page for an address rejected by prohibida, then closes the client socket.
     */
    public void mensajeError443() {

        ps.println("HTTP/1.0 200 OK");
        ps.println(Varios.darFecha());
        ps.println("Server: Perproxy R.L. Montero");
        ps.println("Content-Length: 326");
        ps.println("Content-Type: text/html\r\n");

        ps.println("<html><head><title>HTTP 400 Solicitud incorrecta</title></head><body>");
        ps.println("<font face=\"Verdana, Arial\" size=\"5\">");
        ps.println("<p>&nbsp;<br><b>No se puede mostrar la p&aacute;gina</b></font><p><hr>&nbsp;<br>");
        ps.println("<font face=\"Verdana, Arial\" size=\"2\">");
        ps.println("Esta p&aacute;gina no est&aacute; autorizada en el servidor Perproxy</font>");
        ps.println("</body></html>");

        ps.flush();
        cerrarSoc();
    }





    /**
     * Generic failure page used when the request line cannot be parsed, the URL is malformed, or
     * the server sends no header lines; it closes the client socket.
     */
    public void mensajeError400() {

        ps.println("HTTP/1.0 200 OK");
        ps.println(Varios.darFecha());
        ps.println("Server: Perproxy R.L. Montero");
        ps.println("Content-Length: 497");
        ps.println("Content-Type: text/html\r\n");

        ps.println("<html><head><title>HTTP 400 Solicitud incorrecta</title></head><body>");
        ps.println("<font face=\"Verdana, Arial\" size=\"5\">");
        ps.println("<p>&nbsp;<br><b>No se puede mostrar la p&aacute;gina</b></font><p><hr>&nbsp;<br>");
        ps.println("<font face=\"Verdana, Arial\" size=\"1\">");
        ps.println("<li>Compruebe que ha escrito correctamente la direcci&oacute;n en la barra de direcciones<br>");
        ps.println("<li>Puede que el sitio Web no est&eacute; accesible en estos momentos<br>");
        ps.println("<li>Puede que el servidor proxy no tenga conexi&oacute;n a Internet</font><br>");
        ps.println("</body></html>");

        ps.flush();
        cerrarSoc();
    }



    /**
     * Same page body as mensajeError400 but with a 503 status line; the handlers use it when the
     * socket to the server cannot be opened.
     */
    public void mensajeError503() {

        ps.println("HTTP/1.0 503 Service Unavailable");
        ps.println(Varios.darFecha());
        ps.println("Server: Perproxy R.L. Montero");
        ps.println("Content-Length: 497");
        ps.println("Content-Type: text/html\r\n");

        ps.println("<html><head><title>HTTP 400 Solicitud incorrecta</title></head><body>");
        ps.println("<font face=\"Verdana, Arial\" size=\"5\">");
        ps.println("<p>&nbsp;<br><b>No se puede mostrar la p&aacute;gina</b></font><p><hr>&nbsp;<br>");
        ps.println("<font face=\"Verdana, Arial\" size=\"1\">");
        ps.println("<li>Compruebe que ha escrito correctamente la direcci&oacute;n en la barra de direcciones<br>");
        ps.println("<li>Puede que el sitio Web no est&eacute; accesible en estos momentos<br>");
        ps.println("<li>Puede que el servidor proxy no tenga conexi&oacute;n a Internet</font><br>");
        ps.println("</body></html>");

        ps.flush();
        cerrarSoc();
    }




    // True if the address contains any of the words listed in the filter area
    public boolean prohibida(String direc, TextArea tfil) {

        String direco = direc.toLowerCase();
        String palabra;
        boolean prohi = false;

        StringTokenizer sprohi = new StringTokenizer(tfil.getText());
        while(sprohi.hasMoreTokens() && !prohi) {
            palabra = sprohi.nextToken().toLowerCase();
            if(direco.indexOf(palabra) >= 0)
                prohi = true;
        }
        return prohi;
    }




    /**
     * Runs on the handler thread: validates the client, reads and trims the request headers, logs
     * the request, and dispatches by method.
     */
    public void run() {

        icliente = so.getInetAddress();
        dirip = icliente.toString();
        diripcli = dirip;
        dirip = dirip.substring(dirip.lastIndexOf("/") + 1, dirip.length());

        if(dirip == null) {
            cerrarSoc();
            return;
        }

        sdirip = new StringTokenizer(dirip,".");
        // An IPv6 literal has no dots, so the single token fails Integer.valueOf and the
        // connection is closed without a reply.
        try {
            prim = Integer.valueOf(sdirip.nextToken()).intValue();
            segu = Integer.valueOf(sdirip.nextToken()).intValue();
            terc = Integer.valueOf(sdirip.nextToken()).intValue();
            cuar = Integer.valueOf(sdirip.nextToken()).intValue();
        }
        catch(Exception e) {
            cerrarSoc();
            return;
        }
        // Client IPv4 address as a single number, compared against the allowed ranges
        conexion = prim * 16777216L + segu * 65536 + terc * 256 + cuar;


        try {
            // Client reads time out after 40 s; in hacerCabeceras the timeout counts as end of
            // headers, and in postputConexion it ends the body copy.
            so.setSoTimeout(40000);
        } catch (SocketException e) {  }

        try {
            is = so.getInputStream();
            os = so.getOutputStream();
        } catch(IOException e) {
            cerrarSoc();
            return;
        }

        // The same buffered dis later serves the raw POST/PUT body bytes, so bytes buffered past
        // the blank header line are not lost.
        dis = new DataInputStream(new BufferedInputStream(is));
        // Auto-flush is on, so each println reaches the client right away; print calls still need
        // the explicit flush used after them.
        ps  = new PrintWriter(os,true);


        // Any one of the four inclusive ranges admits the client; the empty statement means
        // nothing is done when one matches.
        if((conexion >= ipini[0]) && (conexion <= ipfin[0])
                || (conexion >= ipini[1]) && (conexion <= ipfin[1])
                || (conexion >= ipini[2]) && (conexion <= ipfin[2])
                || (conexion >= ipini[3]) && (conexion <= ipfin[3]))
            ;
        else {
            mensajeError442();
            return;
        }

        numCabeceras = hacerCabeceras(dis, cabec);

        // Zero lines means the first line was blank, the stream ended, or the read failed or timed
        // out.
        if(numCabeceras == 0) {
            mensajeError400();
            return;
        }


        // borrarCab removes only the first occurrence of each name. The added line goes after at
        // most 100 read lines, which leaves room in the 1000-slot array.
        numCabeceras = borrarCab(cabec, numCabeceras, "Connection:");
        numCabeceras = borrarCab(cabec, numCabeceras, "Proxy-Connection:");
        numCabeceras = borrarCab(cabec, numCabeceras, "Keep-Alive:");
        cabec[numCabeceras++] = "Proxy-Connection: close";

        

        // The log entry is the full client address plus the request line, shown in the status
        // area, in the detail area when the checkbox is ticked, and in the file when pe is set.
        peticion = cabec[0];

        diripcli = diripcli + " " + peticion;

        tr.setTexto(diripcli);

        if( cdet.getState() )
            tr.anadirDatos(diripcli);

        if(pe != null) {
            pe.print( new Date().toGMTString() + " " + diripcli + "\r\n" );
            pe.flush();
        }



        pet = new StringTokenizer(peticion);
        nelem = pet.countTokens();
        if(nelem < 2) { mensajeError400(); return; }
        comando = pet.nextToken();
        spurl = pet.nextToken();

        if(prohibida(spurl, tfil)) {
            mensajeError443();
            return;
        }

        // Any three-token request line is forwarded as HTTP/1.0, whatever version the client sent;
        // a two-token line is treated as HTTP/0.9.
        if(nelem == 3) vprot = "HTTP/1.0";
        else vprot = "HTTP/0.9";


        // The scheme is chosen by case-sensitive prefixes; https URLs go to the tunnel code, ftp
        // URLs go to the URL stream reader, and any other prefix gets the 400 page.
        if(comando.equalsIgnoreCase("GET")) {
            if( spurl.startsWith("https://") )
                sslaConexion();
            else if( spurl.startsWith("http://") )
                getaConexion();
            else if( spurl.startsWith("ftp://") ) {
                nuevaUrlConexion();
            }
            else mensajeError400();

        }

        else if( comando.equalsIgnoreCase("POST") || comando.equalsIgnoreCase("PUT") ) {

            // The handler closes its own server socket; the client socket is closed here once it
            // returns, including when it returned early.
            postputConexion();
            cerrarSoc();
        }

        else if( comando.equalsIgnoreCase("DELETE") || comando.equalsIgnoreCase("OPTIONS") ) {
            obtenerCabe();
            cerrarSoc();
        }

        else if(comando.equalsIgnoreCase("CONNECT"))
            sslaConexion();


        else if( comando.equalsIgnoreCase("HEAD") ) {
            // HEAD is answered by the proxy itself with a status line, a date line and a server
            // line; no server is contacted.
            ps.println("HTTP/1.0 200 OK");
            enviarCabeceras();
            cerrarSoc();
        }
        else mensajeError400();
    }




    // Reads header lines up to the first empty line (at most 100); returns how many were read
    public int hacerCabeceras(DataInputStream dis, String [] cabeceras) {
        String linea = "";
        int lineas = 0;
        boolean fin = false;
        while(lineas < 100 && !fin) {
            try {
                // An IOException, including a read timeout, ends the loop like end of stream, so
                // the lines read so far are still returned.
                linea = dis.readLine();
            } catch(IOException e) { fin = true; linea = null; }
            if(linea == null) {
                fin = true;
                continue;
            }
            // The blank line that ends the block is read from the stream but not stored.
            if(linea.length() == 0) {
                fin = true;
                continue;
            }
            cabeceras[lineas] = linea;
            lineas++;
        }
        return(lineas);
    }



    /**
     * Needs numLineas of at least 1, because entry 0 is always used. For {"GET / HTTP/1.0", "Host:
     * a"} it returns "GET / HTTP/1.0\r\nHost: a\r\n\r\n".
     */
    public String construyeCab(String [] cabeceras, int numLineas) {
        StringBuffer cabecerbuf = new StringBuffer(cabeceras[0] + "\r\n");

        for(int i=1; i < numLineas; ++i)
            cabecerbuf.append(cabeceras[i] + "\r\n");

        cabecerbuf.append("\r\n");

        return(cabecerbuf.toString());
    }



    // Returns the first word after the given header name, or "" if it is absent
    public String devolverCab(String [] cabeceras, int numLineas, String cabecera) {
        String valor = "";
        StringTokenizer sCab = null;
        boolean fin = true;
        int i = 0;

        while(i < numLineas && fin) {
            sCab = new StringTokenizer(cabeceras[i]);
            if(sCab != null)
                if(sCab.nextToken().equalsIgnoreCase(cabecera)) {
                    valor = sCab.nextToken();
                    fin  = !fin;
                }
            i++;
        }
        return(valor);
    }



    // Removes the first line with the given header name; returns the new line count
    public int borrarCab(String [] cabeceras, int numLineas, String cabecera) {
        StringTokenizer sCab = null;
        boolean fin = true;
        int i = 0, j;

        while(i < numLineas && fin) {
            sCab = new StringTokenizer(cabeceras[i]);
            if(sCab != null) {
                if(sCab.nextToken().equalsIgnoreCase(cabecera)) {

                    // Later entries shift down one slot, and the last old slot keeps a stale copy
                    // beyond the new count. For example, removing "Connection:" from [request,
                    // Host, Connection, Accept] leaves [request, Host, Accept] and returns 3.
                    for(j=i+1; j < numLineas; ++j)
                        cabeceras[j-1] = cabeceras[j];

                    fin  = !fin;
                }
            }
            i++;
        }
        if(fin)
            return(numLineas);
        else
            return(numLineas - 1);
    }

    




    /**
     * Relays a plain http request over a new socket: it sends a rewritten request line with the
     * client's headers, returns the server's headers without Connection and Keep-Alive, then
     * copies the body until the server stops. The local pso, pis and pos shadow the fields, so
     * this socket is closed here and not by cerrarpSoc.
     */
    public void getaConexion() {

        URL url = null;
        int  puerto = 80;
        Socket pso = null;
        InputStream  pis = null;
        OutputStream pos = null;
        BufferedInputStream  pbis = null;
        BufferedOutputStream pbos = null;
        int bufsiz = 4096;
        String longitud = "";
        String cabecer = "";

        try {
            url = new URL(spurl);
        } catch(MalformedURLException e) {
            mensajeError400();
            return;
        } catch(Exception e) {
            mensajeError400();
            return;
        }

        // getPort returns -1 when the URL names no port, so 80 is used.
        puerto = url.getPort();
        if(puerto < 0)
            puerto = 80;

        try {
            pso = new Socket(url.getHost(),puerto);
        } catch(Exception e) {
            mensajeError503();
            return;
        }

        try {
            pso.setSoTimeout(70000);
        } catch (SocketException e) {  }

        try {
            pis  = pso.getInputStream();
            pos = pso.getOutputStream();
        } catch(Exception e) {
            mensajeError400();
            try {
                pso.close();
            } catch(Exception e1) {}
            return;
        }

        pbis  = new BufferedInputStream(pis,  2*bufsiz);
        // pbos wraps the client output os, so everything written through it goes back to the
        // client.
        pbos = new BufferedOutputStream(os, 2*bufsiz);






        cabec[0] = comando + " " + url.getFile() + " " + vprot;

        cabecer = construyeCab(cabec, numCabeceras);
        // ISO-8859-1 encodes each char as one byte, so the byte count equals cabecer.length() as
        // used in the write.
        byte [] dat = cabecer.getBytes(StandardCharsets.ISO_8859_1);

        try  {
            pos.write(dat, 0, cabecer.length());
        } catch(IOException e) { error = true; }
        try  {
            pos.flush();
        } catch (IOException e) { error = true; }


        // The response headers are read straight from the server stream before pbis has read
        // anything, so the body bytes after the blank line stay in the stream for pbis.
        numCabeceras = hacerCabeceras( new DataInputStream(pis), cabec);

        if(numCabeceras == 0) {
            mensajeError400();
            try {
                pso.close();
            } catch(Exception e1) {}
            return;
        }



        numCabeceras = borrarCab(cabec, numCabeceras, "Connection:");
        numCabeceras = borrarCab(cabec, numCabeceras, "Keep-Alive:");


        cabecer = construyeCab(cabec, numCabeceras);
        dat = cabecer.getBytes(StandardCharsets.ISO_8859_1);


        try  {
            pbos.write(dat, 0, cabecer.length());
        } catch(IOException e) { error = true; }

        try  {
            pbos.flush();
        } catch (IOException e) { error = true; }
        

        longitud = devolverCab(cabec, numCabeceras, "Content-Length:");

        try {
            Integer.valueOf(longitud).intValue();
        } catch(NumberFormatException e) { }
        // The body is copied in 16 KB chunks whatever Content-Length says; the loop ends at end of
        // stream, on an IO error, or after the 70 s timeout.
        bufsiz = 16384;

        byte [] dato = new byte[bufsiz];

        try {
            numLeidos = pbis.read(dato, 0, dato.length);
        } catch(IOException e) { error = true; }

        while(numLeidos > 0 && !error) {

            try  {
                pbos.write(dato, 0, numLeidos);
            } catch(IOException e) { error = true; }

            try {
                numLeidos = pbis.read(dato, 0, dato.length);
            } catch(IOException e) { error = true; }
        }

        try {
            pbos.flush();
        } catch(IOException e) {   }

        try {
            pso.close();
        } catch (IOException e) {  }

        cerrarSoc();
    }








    /**
     * Forwards a POST or PUT: it sends the rewritten request and headers, copies the request body
     * from the client, then relays the response headers and body. It uses the shared pso, pis and
     * pos fields, so cerrarpSoc closes its socket.
     */
    public void postputConexion() {


        try {
            purl = new URL(spurl);
        } catch(MalformedURLException e) {
            // A bare status line is printed, and mensajeError adds the empty line and closes the
            // client. Any other exception returns with nothing sent, and run then closes the
            // client.
            ps.print("HTTP/1.0 404 Not Found\r\n");
            mensajeError();

            return;
        } catch(Exception e) { return;  }

        puerto = purl.getPort();

        if(puerto < 0)
            puerto = 80;


        try {
            pso = new Socket(purl.getHost(),puerto);
        } catch(Exception e) {  mensajeError503(); return;  }

        try {
            pso.setSoTimeout(60000);
        } catch (SocketException e) {  }

        try {
            pis  = pso.getInputStream();
            pos = pso.getOutputStream();
        } catch(IOException e) {
            cerrarpSoc();
            return;
        }



        cabec[0] = comando + " " + purl.getFile() + " " + vprot;
        cabecer = construyeCab(cabec, numCabeceras);
        tamano = cabecer.length();
        datos = cabecer.getBytes(StandardCharsets.ISO_8859_1);

        try {
            pos.write(datos, 0, tamano);
            pos.flush();
        } catch(IOException e) { error = true;   }

        try {
            // devolverCab returns "" when the header is absent, which throws
            // NumberFormatException. Absent, non-numeric, zero or negative values all mean read
            // until the client stream ends; "Content-Length: 27" means exactly 27 bytes.
            ltamano = Long.valueOf(devolverCab(cabec, numCabeceras, "Content-Length:")).longValue();
        } catch(NumberFormatException e) { ltamano = Long.MAX_VALUE; }

        if(ltamano <= 0)
            ltamano = Long.MAX_VALUE;
        
        // Forward the request body byte by byte
        bytesCliente = 0;
        // The flag is reset, so a failed header write does not stop the body loop.
        error = false;

        while(bytesCliente < ltamano && !error) {
            try {
                // Reads from dis, the stream that held the request headers, so body bytes already
                // buffered there are forwarded; a read failure or the 40 s timeout ends the loop.
                byteCliente =  dis.readByte();
            } catch(IOException e) { error = true; }

            if(!error) {
                try {
                    pos.write(byteCliente);
                } catch(IOException e) {   }
                ++bytesCliente;
            }
        }

        try {
            pos.flush();
        } catch(IOException e) {   }




        // Only Connection is removed from the response headers here, unlike getaConexion, which
        // also drops Keep-Alive.
        numCabeceras = hacerCabeceras( new DataInputStream(pis), cabec);

        numCabeceras = borrarCab(cabec, numCabeceras, "Connection:");

        cabecer = construyeCab(cabec, numCabeceras);

        tamano =  cabecer.length();
        datos = cabecer.getBytes(StandardCharsets.ISO_8859_1);


        bos = new BufferedOutputStream(os, tambuf);

        try {
            bos.write(datos, 0, cabecer.length());
            bos.flush();
        } catch(IOException e) { error = true; }


        try {
            tamano = Integer.valueOf(devolverCab(cabec, numCabeceras, "Content-Length:")).intValue();
        } catch(NumberFormatException e) { tamano = cabecer.length(); }

        // The response body is copied in 8192-byte chunks until the server ends the stream, an IO
        // error occurs, or the 60 s timeout passes.
        tamano = 8192;
        datos = new byte[tamano];
        error = false;

        bis = new BufferedInputStream(pis, tambuf);

        try {
            numLeidos = bis.read(datos, 0, tamano);
        } catch(IOException e) { error = true; }

        while(numLeidos > 0 && !error) {
            try {
                bos.write(datos, 0, numLeidos);
            } catch(IOException e) { error = true; }

            try  {
                numLeidos = bis.read(datos, 0, tamano);
            } catch(IOException e) { error = true; }
        }

        try {
            bos.flush();
        } catch(IOException e) {   }


        cerrarpSoc();
    }








    /**
     * Forwards a DELETE or OPTIONS request without a body and returns only the server's response
     * headers to the client; no response body is read or relayed.
     */
    public void obtenerCabe() {


        try {
            purl = new URL(spurl);
        } catch(MalformedURLException e) {
            ps.print("HTTP/1.0 404 Not Found\r\n");
            mensajeError();

            return;
        } catch(Exception e) { return;  }

        puerto = purl.getPort();

        if(puerto < 0)
            puerto = 80;


        try {
            pso = new Socket(purl.getHost(),puerto);
        } catch(Exception e) {  mensajeError503(); return;  }

        try {
            pso.setSoTimeout(60000);
        } catch (SocketException e) {  }

        try {
            pis  = pso.getInputStream();
            pos = pso.getOutputStream();
        } catch(IOException e) {
            cerrarpSoc();
            return;
        }
        bos = new BufferedOutputStream(os, tambuf);



        if(comando.equalsIgnoreCase("OPTIONS") && (purl.getFile() == null || purl.getFile().length() == 0))
            cabec[0] = comando + " * " + vprot;
        else cabec[0] = comando + " " + purl.getFile() + " " + vprot;

        cabecer = construyeCab(cabec, numCabeceras);
        tamano = cabecer.length();
        datos = cabecer.getBytes(StandardCharsets.ISO_8859_1);

        try {
            pos.write(datos, 0, cabecer.length());
            pos.flush();
        } catch(IOException e) { error = true;   }





        numCabeceras = hacerCabeceras( new DataInputStream(pis), cabec);

        numCabeceras = borrarCab(cabec, numCabeceras, "Connection:");
        numCabeceras = borrarCab(cabec, numCabeceras, "Proxy-Connection:");


        cabecer = construyeCab(cabec, numCabeceras);

        tamano =  cabecer.length();
        datos = cabecer.getBytes(StandardCharsets.ISO_8859_1);


        try {
            bos.write(datos, 0, cabecer.length());
            bos.flush();
        } catch(IOException e) { error = true; }

        cerrarpSoc();
    }










    /**
     * Serves ftp URLs through the platform URL handler. It writes the resource bytes directly to
     * the client stream in 32 KB chunks, with nothing written before them. The local pis, bis and
     * error shadow the fields of the same names.
     */
    public void nuevaUrlConexion() {

        int bufsiz = 32*1024;
        URL url = null;
        int lee = 0;
        InputStream  pis = null;
        BufferedInputStream  bis = null;
        boolean error = false;

        try {
            url = new URL(spurl);
        } catch(Exception e) {
            mensajeError400();
            return;
        }

        try {
           pis = url.openStream();
        } catch(Exception e) {
            mensajeError400();
            return;
        }

        byte [] datos = new byte[bufsiz];
        error = false;

        try {
            lee = pis.read(datos, 0, bufsiz);
        } catch(Exception e) { error = true; }

        while(lee > 0 && !error) {
            try  {
                os.write(datos, 0, lee);
            } catch(Exception e) { error = true; }

            try {
                lee = pis.read(datos, 0, bufsiz);
            } catch(Exception e) { error = true; }
        }

        try {
            os.flush();
        } catch(Exception e) {   }

        try {
            pis.close();
        } catch(Exception e) { }

        cerrarSoc();
    }










    // Opens a tunnel to host:port and hands both sockets over to ClienteServidor
    public void sslaConexion() {

        spurlo =  new StringTokenizer(spurl,":");
        ordenador = spurlo.nextToken();

        try {
            puerto = Integer.valueOf(spurlo.nextToken()).intValue();
        } catch(NumberFormatException e) {    puerto = -1;   }

        if(puerto < 0)
            puerto = 80;

        try {
            pso = new Socket(ordenador, puerto);
        } catch(Exception e) {
            // A failed connect gets a bare 404 status line, and mensajeError ends the header block
            // and closes the client.
            ps.print("HTTP/1.0 404 Not Found\r\n");
            mensajeError();
            return;
        }

        try {
            pso.setSoTimeout(60000);
        } catch (SocketException e) {  }

        // The reply uses vprot, so a three-token CONNECT line gets "HTTP/1.0 200 Connection
        // established" followed by an empty line.
        ps.print(vprot + " 200 Connection established\r\n");
        ps.print("Proxy-agent: Perproxy/1.0\r\n");
        ps.print("\r\n");
        ps.flush();

        // Neither socket is closed here; after this call run returns, leaving both open for the
        // ClienteServidor object.
        new ClienteServidor(so, pso);
    }




    /**
     * Ends a header block that the caller started with a status line, sends no body, and closes
     * the client socket.
     */
    public void mensajeError() {
        ps.print("\r\n");
        ps.flush();
        cerrarSoc();
        return;
    }




    public void cerrariStre() {
        try {
            is.close();
        } catch(IOException e) {  }
    }



    /**
     * Closes the shared pis field, which only postputConexion and obtenerCabe set; the local
     * streams of the other handlers are not reached.
     */
    public void cerrarpiStre() {
        try {
            pis.close();
        } catch (IOException e) {  }
    }




    public void cerraroStre() {
        try {
            os.flush();
        } catch(IOException e) {  }
        try {
            os.close();
        } catch(IOException e) {  }
    }



    public void cerrarpoStre() {
        try {
            pos.flush();
        } catch(IOException e) {  }
        try {
            pos.close();
        } catch(IOException e) {  }
    }





    /**
     * Closing the socket also closes its input and output streams; catching Exception also covers
     * a null socket.
     */
    public void cerrarSoc() {
        try {
            so.close();
        } catch(Exception e0) {  }
    }




    /**
     * Closes the shared pso set by postputConexion, obtenerCabe and sslaConexion; getaConexion's
     * local socket is not affected.
     */
    public void cerrarpSoc() {
        try {
            pso.close();
        } catch(Exception e0) {  }
    }




    /**
     * The caller prints the status line first. The extra "\r\n" after the server line, plus
     * println's separator, makes the empty line that ends the headers, and no body follows.
     */
    public void enviarCabeceras() {
        ps.println(Varios.darFecha());
        ps.println("Server: Perproxy R.L. Montero\r\n");
        ps.flush();
        return;
    }



}
