package dranerel.plandroid.plaIO.epubIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XhtmlNoteRefHandler extends DefaultHandler
{
    private StringBuffer asideBuffer = null;
    private boolean startSearchingKeyWordId = false;
    private boolean keyWordReferenceFound = false;
    private boolean isReferedElementCurrent = false;
    private boolean referenceTextExtracted = false;
    private boolean separaTorWasAdded = false;
    private String referedElementTag = null;
    private int innerSameTagElementsCount = 0;
    private String keyWord2Find = "empty";

    public XhtmlNoteRefHandler(String keyWord2Find)
    {
        this.keyWord2Find = keyWord2Find;
    }

    public void characters(char[] ch, int srt, int len)
    {
        if (keyWordReferenceFound && !referenceTextExtracted)
        {
            asideBuffer.append(ch, srt, len);
        }
    }

    public void startDocument() throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        if (localName.equals("aside"))
        {
            if (!referenceTextExtracted)
            {
                // Inicio de aside
                startSearchingKeyWordId = true;
                // Inicio la variable que representa la nota a mostrar
                asideBuffer = new StringBuffer("<aside ");
                int attsLenght = atts.getLength();
                for (int i = 0; i < attsLenght; i++)
                {
                    // Muestro los atributos
                    asideBuffer.append(atts.getLocalName(i) + "=\"" + atts.getValue(i) + "\" ");
                }
                asideBuffer.append(">\r\n");
            }
        } else if (startSearchingKeyWordId && !referenceTextExtracted)
        {
            if (!keyWordReferenceFound)
            {
                // Seguimos buscando el keyWord
                if (atts.getLength() > 1)
                {
                    // Es posible que sea
                    String id = atts.getValue("id");
                    String type = atts.getValue("http://www.idpf.org/2007/ops", "type");
                    if (id != null && type != null)
                    {
                        // Encontramos el key word
                        if (id.equals(this.keyWord2Find) && (type.equals("footnote") || type.equals("rearnote")))
                        {
                            keyWordReferenceFound = true;
                            isReferedElementCurrent = true;
                            referedElementTag = localName;
                            includeCurrentTagOnFinalResult(localName, atts);
                        }
                    }
                }
            } else
            {
                if (!isReferedElementCurrent)
                {
                    if (!separaTorWasAdded)
                    {
                        // Agrego un *separator* luego de haber encontrado referencia completamente
                        asideBuffer.append("<hr>\r\n");
                        separaTorWasAdded = true;
                    }
                } else
                {
                    // Sigo siendo parte de la referencia esto es algo diferente a aside trackear elementos abiertos del mismo tipo
                    if (localName.equals(referedElementTag))
                    {
                        innerSameTagElementsCount++;
                    }
                }
                // Agrego Lo que encuentre
                includeCurrentTagOnFinalResult(localName, atts);
            }
        }
    }

    private void includeCurrentTagOnFinalResult(String localName, Attributes atts)
    {
        // Incluyo la referencia a la nota
        asideBuffer.append("<" + localName + " ");
        int attsLenght = atts.getLength();
        for (int i = 0; i < attsLenght; i++)
        {
            // Muestro los atributos
            asideBuffer.append(atts.getLocalName(i) + "=\"" + atts.getValue(i) + "\" ");
        }
        asideBuffer.append(">\r\n");
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (keyWordReferenceFound && !referenceTextExtracted)
        {
            if (isReferedElementCurrent)
            {
                // Estamos dentro del mismo elemento que contiene al keyWord
                // El elemento es de la misma naturaleza aveces se cierran con el mismo elemento
                if (localName.equals(referedElementTag))
                {
                    if (innerSameTagElementsCount > 0)
                    {
                        innerSameTagElementsCount--;
                    } else
                    {
                        // Encontramos el primero que cierra para este keyWord
                        isReferedElementCurrent = false;
                    }
                }
            } else if ("aside".equals(localName))
            {
                // Termino de extraer el cuerpo del aside
                startSearchingKeyWordId = false;
                keyWordReferenceFound = false;
                referenceTextExtracted = true;
            }
            asideBuffer.append("</" + localName + ">\r\n");
        }
    }

    public String getNoteRef()
    {
        if (asideBuffer != null && (referenceTextExtracted || keyWordReferenceFound))
        {
            // Final Extracted note (an aside without the key word is no note)
            return asideBuffer.toString();
        }
        return "";
    }

    public void setKeyWord2Find(String keyWord2Find)
    {
        this.keyWord2Find = keyWord2Find;
    }
}
