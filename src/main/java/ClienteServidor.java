/*
 * Relays bytes in both directions between two already connected sockets on a thread of its own,
 * started by the constructor. Each pass copies whatever one side has ready to the other, then does
 * the same the other way, and ends once neither side has data and 45 seconds have passed since the
 * last transfer.
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.Date;

class ClienteServidor implements Runnable
{
	int nb0=-1;
	int nb1=-1;
	Socket so=null;
	Socket pso=null;
	DataInputStream clii=null;
	DataInputStream seri=null;
	BufferedOutputStream clio=null;
	BufferedOutputStream sero=null;
	Thread t=null;
	long hora0=0;
	long hora1=0;
	int nb;
	byte buf[]=null;
	final int tbufer=100000;

//	Conectar con cliente y con servidor
	public ClienteServidor(Socket so,Socket pso)
	{
		this.so=so;
		this.pso=pso;
		buf=new byte[tbufer];
		t=new Thread(this);
		// Priority 3 is below the normal priority of 5, so relay threads yield to the user
		// interface.
		t.setPriority(3);
		t.start();
	}

	public void run()
	{
		try {
			clii=new DataInputStream(so.getInputStream());
			clio=new BufferedOutputStream(so.getOutputStream(),8192);
			seri=new DataInputStream(pso.getInputStream());
			sero=new BufferedOutputStream(pso.getOutputStream(),8192);
		} catch(Exception e) {
			// If either side's streams cannot be opened, both sockets are closed and the thread
			// ends without relaying.
			try {
				so.close();
				pso.close();
			} catch(Exception e1) {
			}
			return;
		}

		hora0=(new Date()).getTime();
		hora1=(new Date()).getTime();

		nb0=-1;
		nb1=-1;
//		Reenviar datos en ambos sentidos hasta 45 s sin actividad
		while(!(nb0==0 && nb1==0) || (hora1-hora0)<=45000){
			try {
				nb0=clii.available();
			} catch(Exception e) {
				// A failing read, or a failing check of available bytes, counts as no data, so
				// errors wind down through the idle timeout.
				nb0=0;
			}
			while(nb0>0){
				hora0=(new Date()).getTime();
				try {
					// Each read takes at most the buffer size; with 150000 bytes ready it reads
					// 100000, then checks available again for the rest.
					if(nb0<=tbufer) nb=clii.read(buf,0,nb0);
					else nb=clii.read(buf,0,tbufer);
					sero.write(buf,0,nb);
					sero.flush();
					nb0=clii.available();
				} catch(Exception e) {
					nb0=0;
				}
			}
			try {
				nb1=seri.available();
			} catch(Exception e) {
				nb1=0;
			}
			while(nb1>0){
				hora0=(new Date()).getTime();
				try {
					if(nb1<=tbufer) nb=seri.read(buf,0,nb1);
					else nb=seri.read(buf,0,tbufer);
					clio.write(buf,0,nb);
					clio.flush();
					nb1=seri.available();
				} catch(Exception e) {
					nb1=0;
				}
			}
			// hora1 is taken at the end of every pass, while hora0 only moves when data flows, so
			// their difference is the idle time.
			hora1=(new Date()).getTime();
		}
		try {
			so.close();
			pso.close();
		} catch(Exception e) {
		}
	}
}
