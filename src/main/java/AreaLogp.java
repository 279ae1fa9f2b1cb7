/*
 * Serializes text updates from several threads onto a shared text area, which can be replaced or
 * appended to with each line ending in CRLF, and onto a status label.
 */
import java.awt.Label;
import java.awt.TextArea;

class AreaLogp
{
	TextArea t=null;
	Label lestado=null;

	public AreaLogp(TextArea t,Label lestado)
	{
		this.t=t;
		this.lestado=lestado;
	}

	public synchronized void verDatos(String s)
	{
		t.setText(s+"\r\n");
	}
	public synchronized void anadirDatos(String s)
	{
		t.append(s+"\r\n");
	}
	public synchronized void setTexto(String s)
	{
		lestado.setText(s);
	}
}
