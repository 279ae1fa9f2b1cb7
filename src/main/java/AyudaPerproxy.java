/*
 * Builds a fixed help text and shows it in a read-only text area inside a non-modal dialog that
 * displays itself as soon as it is constructed. Closing the window disposes the dialog, so showing
 * the help again means constructing a new instance.
 */
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AyudaPerproxy extends Dialog
{
	static final long serialVersionUID=0;
	String texto="Perproxy 3.5  A. Autor   http://www.perproxy.example";
	TextArea ta=null;
	Font fuente=new Font("SansSerif",Font.BOLD,10);

	public AyudaPerproxy(Frame fr,String titulo)
	{
		// Passing false makes the dialog non-modal, so the owner frame stays usable while the help
		// is open.
		super(fr,titulo,false);

		setFont(fuente);
		setBackground(new Color(220,220,240));

		// The help body is appended after the heading held in the field's initial value, so the
		// heading always comes first.
		texto=texto+"\n\n";
		texto=texto+"Servidor proxy de http y https o SSL.\n\n";

		texto=texto+"Puerto: se debe indicar el puerto en el que se van atender las solicitudes; \n";
		texto=texto+"si está ocupado por otra aplicación, se debe cambiar.\n\n";

		texto=texto+"Especificar los rangos de direcciones IP que podrán utilizar el servidor \n";
		texto=texto+"Proxy (por defecto todas).\n";
		texto=texto+"Si está marcada la casilla Todas, independientemente de las otras, todas \n";
		texto=texto+"podrán utilizar el servidor Proxy.\n";
		texto=texto+"Una vez iniciado el proxy, si queremos modificar el puerto o el rango de \n";
		texto=texto+"direcciones IP permitidas, debemos detener el proxy y volver a iniciarlo.\n\n";

		texto=texto+"Marcando la casilla Ver peticiones se pueden ver en el cuadro de texto las \n";
		texto=texto+"solicitudes atendidas por el servidor.\n\n";
		texto=texto+"Guardar log en...: permite guardar en un archivo las peticiones solicitadas \n";
		texto=texto+"al servidor Perproxy\n";
		texto=texto+"Cerrar log: termina de registrar peticiones en el archivo especificado \n";
		texto=texto+"en Guardar log en...\n";
		texto=texto+"Iniciar proxy: inicia el servidor proxy\n";
		texto=texto+"Stop: detiene el servidor proxy\n";
		texto=texto+"Guardar peticiones: guarda en un archivo las solicitudes que se visualizan \n";
		texto=texto+"cuando está marcado Ver peticiones\n";
		texto=texto+"Borrar peticiones: borra el cuadro de texto donde aparecen las solicitudes\n";

		texto=texto+"Filtro: deniega el acceso a las páginas que contengan alguna de las palabras\n";
		texto=texto+"especificadas en el filtro. Las palabras deben ir separadas de un espacio en \n";
		texto=texto+"blanco; o bien, cada una en una línea.\n";
		
		// Eleven rows by sixty columns only sets the area's preferred size; the dialog's actual
		// size comes from setSize below.
		ta=new TextArea(11,60);
		// Read-only, so the user can select and copy the help but not change it.
		ta.setEditable(false);
		this.add("Center",ta);

		// Without this listener the window control would not close an AWT dialog; dispose also
		// frees its native resources.
		this.addWindowListener(new WindowAdapter(){ 
			public void windowClosing(WindowEvent e)
			{
				dispose();
			}
		});

		this.setLocation(100,120);
		// The text goes in before the dialog becomes visible, so it never appears empty, and
		// callers need only construct it.
		ta.setText(texto);
		this.setSize(500,440);
		this.setVisible(true);
	}
}
