/*
 * Shows a window for editing a list of forbidden URL words: an uneditable explanatory text sits at
 * the top and the caller's TextArea fills the center. The window only disposes itself on close, so
 * the word list stays in the caller's TextArea.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class Filtro extends Frame{
	static final long serialVersionUID=0;
	TextArea ta=null;
	Thread th=null;
	TextArea texto=null;
    Font fuentem=new Font("SansSerif", Font.BOLD, 11);
	public Filtro(TextArea ta){
		this.ta=ta;
		setFont(fuentem);
		setTitle("Filtro de palabras prohibidas");
		setBackground(new Color(240,220,220));
		texto=new TextArea("Deniega el acceso a las páginas que contengan en su URL alguna de las siguientes palabras (deben ir separadas por un espacio o cada una en una línea): ", 3, 20, TextArea.SCROLLBARS_VERTICAL_ONLY);
		texto.setBackground(new Color(240,220,220));
		texto.setEditable(false);
    	add(texto,"North");
    	// The caller's own area is added, not a copy, so the words typed here remain readable by
    	// the caller after dispose().
    	add(this.ta,"Center");
    	addWindowListener(new WindowAdapter() {
    		public void windowClosing(WindowEvent e){
			 dispose();
			}
    	});
    	setSize(400,200);
    	setLocation(150,150);
    	setVisible(true);
		// Focus is requested only after setVisible(true), so typing goes straight into the word
		// list.
		this.ta.requestFocus();
	}
}
