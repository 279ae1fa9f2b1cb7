import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Tells that a file could not be saved or printed; shown from the constructor, closed by Aceptar.
 */
class ErrorGuardar extends Dialog
{
	static final long serialVersionUID=0;
	Button baceptar=null;

	public ErrorGuardar(Frame fr,String titulo,String mensaje)
	{
		super(fr,titulo,false);
		this.add("Center",new Label(mensaje));
		baceptar=new Button("Aceptar");
		baceptar.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		this.add("South",baceptar);
		this.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e)
			{
				dispose();
			}
		});
		this.setLocation(150,150);
		this.pack();
		this.setVisible(true);
	}
}
