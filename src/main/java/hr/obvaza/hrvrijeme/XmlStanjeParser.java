/*
 * Downloads hourly weather observation XML files for Croatian stations over HTTP, pulls one
 * station's readings out of a file into a Grad object, and maps station codes, list positions and
 * weather descriptions to names, codes and drawable resources. osvjezi walks back from the current
 * hour one file at a time, calling dohvatiStanje to download and build a DOM tree, then
 * parseStanje1 to find the station's element, and checks the result against the name that
 * kodUNaziv gives for the code. parseStanje1 reads children at fixed odd indexes, so it depends on
 * whitespace text nodes sitting between the elements. opisVremenaUIconResourceId matches keywords
 * in a fixed order, with later matches overwriting earlier ones, and asks isNight about the
 * device's current time. Every method is static and they share no mutable state.
 */
package hr.obvaza.hrvrijeme;

import android.util.Log;

import hr.obvaza.hrvrijeme.model.Grad;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static and no fields change, so the methods can be called from any caller
 * without setup or ordering.
 */
public class XmlStanjeParser
{
    /**********************************************************************/
    /*                 XML Tags za hrvatska_n_XX.xml datoteke             */
    /**********************************************************************/
    public static final String XML_TEMPERATURA = "Temp";
    /**
     * These names, with XML_TEMPERATURA above, are compared case-sensitively with the node name of
     * each property element in parseStanje1; an element whose name matches none of them is read
     * but ignored.
     */
    public static final String XML_VLAGA = "Vlaga";
    public static final String XML_TLAK = "Tlak";
    public static final String XML_TLAK_TEND = "TlakTend";
    public static final String XML_VJETAR_SMJER = "VjetarSmjer";
    public static final String XML_VJETAR_BRZINA = "VjetarBrzina";
    public static final String XML_VRIJEME = "Vrijeme";
    /**********************************************************************/
    

    /**
     * Dohvaca aktualno stanje vremena u proslih 22 sata u hrvatskoj za proslijedeni
     * kod trazenog grada.
     * @param kodGrada - kod trazenog grada
     * @return - dto objekt vremena u trazenom gradu
     */
    public static Grad osvjezi(int kodGrada) 
    {
        // Holds the latest parse result across loop passes; the final return hands back whatever
        // it last held, which may be an entry that failed the checks below, or null.
        Grad trazeniGrad = null;
        //uzmi trenutno vrijeme u satima
        Date now = new Date();
        // Date.getHours and getMinutes read the time in the device's default time zone, so the
        // file hour chosen follows the phone's clock.
        Integer sadaSat = now.getHours();
        Integer sadaMinute = now.getMinutes();
        //ako je sada u prvih 5 minuta sata koristi podatke od prethodnog sata
        if(sadaMinute < 5)
        {
            // At 00:03 this gives -1, which the check below wraps to 23.
            sadaSat = sadaSat - 1;
            if(sadaSat < 0)
            {
                sadaSat = 23;
            }
        }
        //bazni URI XML datoteke
        String xmlUriBase = "http://vrijeme.hr/tablice/hrvatska_n_";
        //definiraj kalendarski objekt zelenjenog starosti vremenskih podataka
        Calendar today = Calendar.getInstance();
        // Threshold for freshness: a parsed entry must be later than this instant, which is taken
        // once, before any download, so it does not move during the loop.
        today.add(Calendar.HOUR, -22);
        //dohvaca  stanje 
        for(int i = 0; i < 22; i++)
        {
            // Counts back one hour per pass, 22 files in all, from sadaSat down to sadaSat - 21;
            // with sadaSat 2 and i 5 the value is -3, wrapped to 21.
            Integer sat = sadaSat - i;
            if(sat < 0)
            {
                sat = sat + 24;
            }
            //uzmi dokument iz interneta
            Document stanje = dohvatiStanje(xmlUriBase + intToString(sat,2) + ".xml");
            if(stanje != null)
            {
                //XML stanje dohvaceno - obradi ga
                try
                {
                    // Any exception from parsing is caught here, so a malformed file only moves
                    // the loop on to the previous hour; trazeniGrad then keeps its value from an
                    // earlier pass.
                    trazeniGrad = parseStanje1(stanje, kodGrada, sat);
                }
                catch(Exception e)
                {
                    //pogreska pri analizi stanja
                    Log.e("hrVrijemeTag", "ERROR - osvjezi - parse stanje");
                    e.printStackTrace();
                }
                if(trazeniGrad != null)
                {
                    //valja provjeriti da li je dohvaceno stanje dovoljno novo
                    // A result is accepted only if the name matches the code exactly, diacritics
                    // included, and its hour is strictly later than now minus 22 hours.
                    if(trazeniGrad.getNaziv().equals(kodUNaziv(kodGrada)) && trazeniGrad.getZadnjeOsvjezavanje().after(today))
                    {
                        //dohvaceno stanje je dovoljno novo i proslo je validaciju
                        return trazeniGrad;
                    }
                    // For Malinska a "Krk" entry is returned at once, without the freshness check
                    // the branch above applies.
                    if(kodGrada == HrVrijemeActivity.KOD_KRK_MALINSKA && trazeniGrad.getNaziv().equals("Krk"))
                    {
                        return trazeniGrad; 
                    }
                }
            }
        }
        //nije uspijesno dohvatitio valjane vremenske prilike za trazeni grad
        return trazeniGrad;
    }
    
    
    /**
     * Dohvaca podatke o vremenu u Hrvatskoj s proslijedene putanje.
     * Svaka satna vremenska prilika se nalazi u XML datoteci formata
     * "http://vrijeme.hr/tablice/hrvatska_n_XX.xml" gdje XX predstavlja
     * sat.
     * @param xmlUri - putanja do interenta XML datoteke
     * @return - XML dokument sa vremenskim prilikama, null ako nije uspjesno
     */
    public static Document dohvatiStanje(String xmlUri)
    {
        // Stays null on every handled failure path, so callers test the result for null rather
        // than catching exceptions.
        Document stanje = null;
        // IO XML pocetak 
        HttpGet uri = new HttpGet(xmlUri);
        // A new client is made per call and shut down before returning, so no connection is reused
        // between hours.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse resp = null;
        //dohvacanje XML dokumenta sa vremenskim prilikama zelejnog sata
        try
        {
            // On a protocol or IO error, or any other exception, resp stays null and the check
            // below returns null; only the generic branch skips the stack trace.
            resp = client.execute(uri);
        }
        catch (ClientProtocolException e)
        {
            //klijentska XML dohvat pogreska   
            Log.e("hrVrijemeTag", "ERROR - dohvatiStanje- Client Protocol exception");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            //klijentska XML dohvat pogreska   
            Log.e("hrVrijemeTag", "ERROR - dohvatiStanje- IO exception");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            //ostala pogreska   
            Log.e("hrVrijemeTag", "ERROR - dohvatiStanje");
        }
        if (resp == null)
        {
            //nema odgovora
            return null;
        }
        StatusLine status = resp.getStatusLine();
        // A non-200 status is only logged; its body is still handed to the parser below, and if
        // that parse fails the method returns null.
        if (status.getStatusCode() != 200)
        {
            //Pogreska   
            Log.d("hrVrijemeTag", "HTTP error, invalid server status code: " + resp.getStatusLine());
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references are left unexpanded and, where the parser supports the feature, any
        // DOCTYPE declaration makes parsing fail with a SAXException, which the block below
        // catches.
        factory.setExpandEntityReferences(false);
        try
        {
            //zabrani DOCTYPE deklaracije (vanjski entiteti)
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e)
        {
            //parser ne podrzava ovu opciju
        }
        DocumentBuilder builder = null;
        try
        {
            // If the factory cannot build a parser, the error is logged and builder stays null.
            builder = factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            //XML format - greska  
            Log.e("hrVrijemeTag", "ERROR - dohvatiStanje- ParserConfigurationException");
            e.printStackTrace();
        }
        try
        {
            // Parses straight from the response stream; an IllegalStateException, SAXException or
            // IOException is logged and leaves stanje null.
            stanje = builder.parse(resp.getEntity().getContent());
        }
        catch (IllegalStateException e)
        {
            //pogreska  2
            Log.e("hrVrijemeTag", "ERROR - dohvatiStanje- IllegalStateException");
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            //pogreska  2
            Log.e("hrVrijemeTag", "ERROR - dohvatiStanje- SAXException");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            //pogreska  2
            Log.e("hrVrijemeTag", "ERROR - dohvatiStanje- IOException");
            e.printStackTrace();
        }
        // Closes the response and the client's connection; each call makes its own client.
        client.getConnectionManager().shutdown();
        // Either a full DOM tree or null; there is no partial result.
        return stanje;
    }

    
    /**
     * Prolazi kroz XML dokument i uzima prilike vremena u trazenom gradu.
     * Za parsiranje koristi verziju 1 vremenskih prilika.
     * @param stanje - XML dokument u kom se nalazi podatci o vremenu zelejnog sata
     * @param kodGrada - jedinstveni kod trazenog grada
     * @param sat - sat na koji se odnose podatci
     * @return - Grad objekt. Null ako grad nije pronaden
     */
    public static Grad parseStanje1(Document stanje, int kodGrada, int sat) throws Exception
    {
        try
        {
            boolean found = false;
            // The layout assumed is a root holding one or more DatumTermin elements and a list of
            // Grad elements, each with whitespace text nodes between child elements.
            Element root = stanje.getDocumentElement();
            //uzmi vremensku prilku zaelejnog grada za zaelejni sat
            NodeList datumTermin = root.getElementsByTagName("DatumTermin");
            // Index 1 skips the leading whitespace text node and lands on the first child element,
            // whose text must be a date in dd.MM.yyyy form for the parse below.
            String datum = datumTermin.item(0).getChildNodes().item(1).getFirstChild().getNodeValue();
            // The value read here is discarded; if that node is missing the call throws, which
            // sends control to the outer catch and rethrows.
            datumTermin.item(0).getChildNodes().item(3).getFirstChild().getNodeValue();
            // The hour comes from the file requested, not from the document.
            String termin = Integer.toString(sat);
            DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy-HH");
            
            Calendar c = Calendar.getInstance();
            // A datum of the form dd.MM.yyyy and sat 7 give "dd.MM.yyyy-7", which the HH field
            // reads as hour 7; a datum in any other form throws ParseException to the outer catch.
            Date d = dfm.parse(datum + "-" + termin);
            c.setTime(d);
            NodeList gradovi = root.getElementsByTagName("Grad");
            /*********************************************/
            for(int i = 0; i < gradovi.getLength(); i++) 
            {
                Grad tmpGrad = new Grad();
                Node grad = gradovi.item(i);
                NodeList gradImePodaci = grad.getChildNodes();
                // The same Calendar object c is passed to every Grad built in this call.
                tmpGrad.setZadnjeOsvjezavanje(c);
                
                try
                {
                    // Child index 1 is the name element; if it is missing or empty the exception
                    // is logged, naziv is never set, and the readings are still parsed.
                    String naziv = gradImePodaci.item(1).getFirstChild().getNodeValue();
                    /***************************************************************************/
                    if(kodGrada == HrVrijemeActivity.KOD_KRK_MALINSKA && naziv.equals("Krk"))
                    {
                        found = true;
                    }
                    /***********************************************************************/
                    if(naziv.equals(kodUNaziv(kodGrada)))
                    {
                        //to je ovo
                        found = true;
                    }
                    // The name is stored whether or not it matched.
                    tmpGrad.setNaziv(naziv);
                }
                catch(Exception e)
                {
                    //pogreska naziva grada
                    Log.e("hrVrijemeTag", "ERROR - parseStanje");
                    e.printStackTrace();
                }
                // Child index 3 holds the readings; if it is absent the NullPointerException goes
                // to the outer catch and the whole document fails.
                NodeList gradPodaci = gradImePodaci.item(3).getChildNodes();
                //Getting Vremenska Prilika Info
                for (int j = 1; j < gradPodaci.getLength(); j += 2) 
                {
                    Node property = gradPodaci.item(j);
                /*******STANDARDNA ANALIZA*************************************************/
                    String nodeValue1 = property.getFirstChild().getNodeValue();
                    // A trailing star is stripped by removing every '*': "1015.2*" becomes
                    // "1015.2".
                    if(nodeValue1.endsWith("*"))
                    {
                        nodeValue1 = nodeValue1.replace("*", "");
                    }
                    // A value ending in '-' has each '-' replaced, so a lone "-" becomes "N/A" and
                    // is skipped below; "-3" does not end with '-' and stays numeric.
                    if(nodeValue1.endsWith("-"))
                    {
                        nodeValue1 = nodeValue1.replace("-", "N/A");
                    }
                    String name = property.getNodeName();
                    /**********************************************************************/
                    if(!nodeValue1.equals("N/A"))
                    {
                        if(name.equals(XML_TEMPERATURA))
                        {
                            // Integer.parseInt throws on "12.5" or any non-integer text, which
                            // goes to the outer catch and loses the whole document, not just this
                            // reading.
                            tmpGrad.setTemperatura(Integer.parseInt(nodeValue1));
                        }
                        else if(name.equals(XML_VLAGA))
                        {
                            tmpGrad.setVlaga(Integer.parseInt(nodeValue1));
                        }
                        else if(name.equals(XML_TLAK))
                        {
                            tmpGrad.setTlak(Double.parseDouble(nodeValue1));
                        }
                        else if(name.equals(XML_TLAK_TEND))
                        {
                            tmpGrad.setTlakTend(Double.parseDouble(nodeValue1));
                        }
                        else if(name.equals(XML_VJETAR_SMJER))
                        {
                            tmpGrad.setVjetarSmjer(nodeValue1);
                        }
                        else if(name.equals(XML_VJETAR_BRZINA))
                        {
                            tmpGrad.setVjetarBrzina(Integer.parseInt(nodeValue1));
                        }
                        else if(name.equals(XML_VRIJEME))
                        {
                            tmpGrad.setVrijeme(nodeValue1);
                        }
                    }
                }
                // The match is checked only after this entry's readings are parsed, so the
                // returned Grad is complete; the first matching entry in document order wins.
                if(found)
                {
                    //sve je uspjesno prosli zaelejni grad
                    return tmpGrad;
                }
            }
        }
        catch(Exception e)
        {
            //Pogresan format XML dokumenta
            Log.e("hrVrijemeTag", "ERROR - parseStanje");
            // Every failure inside the method leaves as a plain Exception wrapping the cause;
            // osvjezi catches it and moves on to the previous hour.
            throw new Exception(e);
        }
        // Reached when no Grad entry matched the code, including when the document has no Grad
        // elements.
        return null;
    }

    
    /**
     * Formatira broj kao String s vodecim nulama na zadani broj znamenki.
     * @param num - broj
     * @param digits -  zeljeni najmanji broj znamenki.
     * @return String 
     */
    public static String intToString(int num, int digits) 
    {
        // Java assertions are off unless enabled, so at runtime this check usually does nothing.
        assert digits > 0 : "Invalid number of digits";
        // create variable length array of zeros
        char[] zeros = new char[digits];
        Arrays.fill(zeros, '0');
        // format number as String
        DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
        // The pattern of zeros sets a minimum, not a maximum: with digits 2, 7 gives "07", 15
        // gives "15" and 123 gives "123".
        return df.format(num);
    }
    
    
    /** Pronalazi naziv grada prema kodu
     * @param kodGrada
     * @return String
     */
    public static String kodUNaziv(int kodGrada)
    {
        String naziv;
        // The returned name must equal the Naziv text in the XML exactly, diacritics and hyphens
        // included, or osvjezi and parseStanje1 will never match it.
        switch(kodGrada)
        {
            case HrVrijemeActivity.KOD_ZAGREB_MAKSIMIR:
                naziv = "Zagreb-Maksimir";
            break;
            case HrVrijemeActivity.KOD_ZAGREB_GRIČ:
                naziv = "Zagreb Grič";
            break;
            // Malinska also accepts entries named "Krk" in osvjezi and parseStanje1.
            case HrVrijemeActivity.KOD_KRK_MALINSKA:
                naziv = "Malinska";
            break;
            case HrVrijemeActivity.KOD_SISAK:
                 naziv = "Sisak";
            break;
            case HrVrijemeActivity.KOD_KRIZEVCI:
                naziv = "Križevci";
            break;
            case HrVrijemeActivity.KOD_KARLOVAC:
                naziv = "Karlovac";
            break;
            case HrVrijemeActivity.KOD_VARAZDIN:
                naziv = "Varaždin";
            break;
            case HrVrijemeActivity.KOD_KRAPINA:
                naziv = "Krapina";
            break;
            case HrVrijemeActivity.KOD_ZADAR:
                naziv = "Zadar";
            break;
            case HrVrijemeActivity.KOD_BILOGORA:
                naziv = "Bilogora";
            break;
            case HrVrijemeActivity.KOD_DARUVAR:
                naziv = "Daruvar";
            break;
            case HrVrijemeActivity.KOD_BJELOVAR:
                naziv = "Bjelovar";
            break;
            case HrVrijemeActivity.KOD_OSIJEK:
                naziv = "Osijek";
            break;
            case HrVrijemeActivity.KOD_GRADISTE_ZUPANJA:
                naziv = "Gradište-Županja";
            break;
            case HrVrijemeActivity.KOD_RIJEKA:
                naziv = "Rijeka";
            break;
            case HrVrijemeActivity.KOD_SIBENIK:
                naziv = "Šibenik";
            break;
            case HrVrijemeActivity.KOD_KNIN:
                naziv = "Knin";
            break;
            case HrVrijemeActivity.KOD_SPLIT:
                naziv = "Split";
            break;
            case HrVrijemeActivity.KOD_PLOCE:
                naziv = "Ploče";
            break;
            case HrVrijemeActivity.KOD_MAKARSKA:
                naziv = "Makarska";
            break;
            case HrVrijemeActivity.KOD_DUBROVNIK:
                naziv = "Dubrovnik";
            break;
            case HrVrijemeActivity.KOD_PAZIN:
                naziv = "Pazin";
            break;
            case HrVrijemeActivity.KOD_GOSPIC:
                naziv = "Gospić";
            break;
            case HrVrijemeActivity.KOD_OGULIN:
                naziv = "Ogulin";
            break;
            case HrVrijemeActivity.KOD_SLAVONSKI_BROD:
                naziv = "Slavonski Brod";
            break;
            default:
                // Any code without a case gets "Zagreb", which differs from both Zagreb station
                // names above.
                naziv = "Zagreb";
        }
        return naziv;
    }
    
    
    /**
     * pretvara index iz spinera gradova u kod grada
     * @param pozicija - index iz spinera gradova
     * @return int - jedinstveni brojčani kod grada
     */
    public static int pozicijaUKod(int pozicija)
    {
        int kod;
        // Positions 0 to 24 map in the order listed, alphabetical by name; any other position,
        // negative ones included, yields the same code as position 23.
        switch(pozicija)
        {
            case 0:
                /*Bilogora*/
                kod = HrVrijemeActivity.KOD_BILOGORA;
            break;
            case 1:
                /*Bjelovar*/
                kod = HrVrijemeActivity.KOD_BJELOVAR;
            break;
            case 2:
                /*Daruvar*/
                kod = HrVrijemeActivity.KOD_DARUVAR;
            break;
            case 3:
                /*Dubrovnik*/
                kod = HrVrijemeActivity.KOD_DUBROVNIK;
            break;
            case 4:
                /*Gospic*/
                kod = HrVrijemeActivity.KOD_GOSPIC;
            break;
            case 5:
                /*Gradište-Zupanja*/
                kod = HrVrijemeActivity.KOD_GRADISTE_ZUPANJA;    
            break;
            case 6:
                /*Karlovac*/
                kod = HrVrijemeActivity.KOD_KARLOVAC;
            break;
            case 7:
                 /*Knin*/
                kod = HrVrijemeActivity.KOD_KNIN;
            break;
            case 8:
                /*Krapina*/
                kod = HrVrijemeActivity.KOD_KRAPINA;
            break;
            case 9:
                /*Krizevci*/
                kod = HrVrijemeActivity.KOD_KRIZEVCI;
            break;
            case 10:
                /*Malinska*/
                kod = HrVrijemeActivity.KOD_KRK_MALINSKA;
            break;
            case 11:
                /*Makarska*/
                kod = HrVrijemeActivity.KOD_MAKARSKA;
            break;
            case 12:
                 /*Ogulin*/
                kod = HrVrijemeActivity.KOD_OGULIN;
            break;
            case 13:
               /*Osijek*/
                kod = HrVrijemeActivity.KOD_OSIJEK;
            break;
            case 14:
                /*Pazin*/
                kod = HrVrijemeActivity.KOD_PAZIN;
            break;
            case 15:
                /*Ploce*/
                kod = HrVrijemeActivity.KOD_PLOCE;
            break;
            case 16:
                 /*Rijeka*/
                kod = HrVrijemeActivity.KOD_RIJEKA;
            break;
            case 17:
                /*Sisak*/
                kod = HrVrijemeActivity.KOD_SISAK;
            break;
            case 18:
                 /*Sl.Brod*/
                kod = HrVrijemeActivity.KOD_SLAVONSKI_BROD;
            break;
            case 19:
                /*Split*/
                kod = HrVrijemeActivity.KOD_SPLIT;
            break;
            case 20:
                /*Šibenik*/
                kod = HrVrijemeActivity.KOD_SIBENIK;
            break;
            case 21:
                /*Varaždin*/
                kod = HrVrijemeActivity.KOD_VARAZDIN;
            break;
            case 22:
                 /*Zadar*/
                kod = HrVrijemeActivity.KOD_ZADAR;
            break;
            case 23:
                 /*Zagreb Grič*/
                kod = HrVrijemeActivity.KOD_ZAGREB_GRIČ;
            break;
            case 24:
                 /*Zagreb-Maksimir*/
                kod = HrVrijemeActivity.KOD_ZAGREB_MAKSIMIR;
            break;
            default:
                 /*Zagreb Grič*/
                kod = HrVrijemeActivity.KOD_ZAGREB_GRIČ;
        }
        return kod;
    }

    
    /**
     * Analizom teksta definira vremensku ikonu
     * @param vrijeme String
     * @return int
     */
    public static int opisVremenaUIconResourceId(String vrijeme)
    {
        // Stays 0 when no keyword matches, so callers get 0 rather than a drawable id.
        int kod = 0;
        // Day or night is judged from the device's current time, not from the time of the
        // observation.
        Calendar sada = Calendar.getInstance();
        // Each block below is a separate if tested in order with case-sensitive substring checks,
        // so a later match overwrites an earlier one: "pretežno oblačno, slaba kiša" first sets
        // ic_w4 or ic_w4n, then the rain block replaces it with ic_w26.
        if(vrijeme.contains("vedro"))
        {
            if(vrijeme.contains("pretežno"))
            {
                if(isNight(sada))
                {
                    kod = R.drawable.ic_w2n;
                }
                else
                {
                    kod = R.drawable.ic_w2;
                }
            }
            else
            {
                if(isNight(sada))
                {
                    kod = R.drawable.ic_w1n;
                }
                else
                {
                    kod = R.drawable.ic_w1;
                }
            }
        }
        // "oblačno" with none of the three qualifiers leaves kod as it was, 0 or a clear-sky icon
        // from above.
        if(vrijeme.contains("oblačno"))
        {
            if(vrijeme.contains("umjereno"))
            {
                if(isNight(sada))
                {
                    kod = R.drawable.ic_w3n;
                }
                else
                {
                    kod = R.drawable.ic_w3;
                }
            }
            else if(vrijeme.contains("pretežno"))
            {
                if(isNight(sada))
                {
                    kod = R.drawable.ic_w4n;
                }
                else
                {
                    kod = R.drawable.ic_w4;
                }
            }
            else if(vrijeme.contains("potpuno"))
            {
                kod = R.drawable.ic_w5;
            }
        }
        if(vrijeme.contains("u oblaku"))
        {
            kod = R.drawable.ic_w5;
        }
        // ic_w26 is the default for rain; "jaki pljusak kiše" does not contain "jaka", reaches the
        // shower branch, and "jak" there picks ic_w28.
        if(vrijeme.contains("kiša") || vrijeme.contains("kiše"))
        {
            kod = R.drawable.ic_w26;
            if(vrijeme.contains("slaba"))
            {
                kod = R.drawable.ic_w26;
            }
            else if(vrijeme.contains("jaka"))
            {
                 kod = R.drawable.ic_w28;
            }
            else if(vrijeme.contains("pljusak"))
            {
                if(vrijeme.contains("slab"))
                {
                    kod = R.drawable.ic_w27;
                }
                else if(vrijeme.contains("jak"))
                {
                    kod = R.drawable.ic_w28;
                }
                else if(vrijeme.contains("silovit"))
                {
                    kod = R.drawable.ic_w28;
                }
            }
            else if(vrijeme.contains("poslije grmljavine"))
            {
                if(isNight(sada))
                {
                    kod = R.drawable.ic_w16n;
                }
                else
                {
                    kod = R.drawable.ic_w16;
                }
            }
        }
        // Drizzle overwrites any rain icon chosen above with ic_w26.
        if(vrijeme.contains("rosulja") || vrijeme.contains("rosulju"))
        {
            kod = R.drawable.ic_w26;
        }
        if(vrijeme.contains("susnježica"))
        {
            kod = R.drawable.ic_w34;
            // Substring checks mean "slab" also matches "slaba" and "slabi"; the shower check
            // after this chain overrides any strength to ic_w35.
            if(vrijeme.contains("slab"))
            {
                kod = R.drawable.ic_w33;
            }
            else if(vrijeme.contains("umjeren"))
            {
                kod = R.drawable.ic_w34;
            }
            else if(vrijeme.contains("jak"))
            {
                kod = R.drawable.ic_w35;
            }
            if(vrijeme.contains("pljusak"))
            {
                kod = R.drawable.ic_w35;
            }
        }
        // "snijega" already contains "snijeg", so the second test adds no case; ic_w37 is the
        // default snow icon.
        if(vrijeme.contains("snijeg") || vrijeme.contains("snijega"))
        {
            kod = R.drawable.ic_w37;
            if(vrijeme.contains("slab"))
            {
                kod = R.drawable.ic_w36;
            }
            else if(vrijeme.contains("umjeren"))
            {
                kod = R.drawable.ic_w37;
            }
            else if(vrijeme.contains("jak"))
            {
                kod = R.drawable.ic_w38;
            }
            else if(vrijeme.contains("zrnat"))
            {
                kod = R.drawable.ic_w38;
            }
            if(vrijeme.contains("pljusak"))
            {
                kod = R.drawable.ic_w38;
            }
            if(vrijeme.contains("poslije grmljavine"))
            {
                if(isNight(sada))
                {
                    kod = R.drawable.ic_w25n;
                }
                else
                {
                    kod = R.drawable.ic_w25;
                }
            }
        }
        // The day or night icon is set first and then replaced when a hail, precipitation or
        // no-precipitation phrase is present; "s tučom" is checked first and wins over the others.
        if(vrijeme.contains("grmljavina") || vrijeme.contains("grmljavinu") || vrijeme.contains("sijevanje"))
        {
                if(isNight(sada))
                {
                    kod = R.drawable.ic_w15n;
                }
                else
                {
                    kod = R.drawable.ic_w15;
                }
                if(vrijeme.contains("s tučom"))
                {
                    kod = R.drawable.ic_w31;
                }
                else if(vrijeme.contains("s oborinom"))
                {
                    kod = R.drawable.ic_w30;
                }
                else if(vrijeme.contains("bez oborina"))
                {
                    kod = R.drawable.ic_w29;
                }
        }
        // "sumaglica" does not contain "magla", so it needs its own test; it then picks ic_w10
        // whatever the hour.
        if(vrijeme.contains("magla") || vrijeme.contains("sumaglica"))
        {
            if(isNight(sada))
            {
                kod = R.drawable.ic_w8n;
            }
            else
            {
                kod = R.drawable.ic_w8;
            }
            if(vrijeme.contains("sumaglica"))
            {
                kod = R.drawable.ic_w10;
            }
        }
        if(vrijeme.contains("sugradica") || vrijeme.contains("sugradice") || vrijeme.contains("sugradicu"))
        {
            kod = R.drawable.ic_w27;
        }
        if(vrijeme.contains("ledene iglice"))
        {
            kod = R.drawable.ic_w41;
        }
        // Unlike the other tests this is an exact equals, so "jak vjetar" with any other words
        // around it is not matched.
        if(vrijeme.equals("jak vjetar") || vrijeme.equals("olujni vjetar"))
        {
            kod = R.drawable.ic_w5;
        }
        return kod;
    }
    
    
    private static boolean isNight(Calendar c)
    {
        boolean result = false;
        // Calendar.MONTH starts at 0 for January, so the +1 gives 1 to 12 to match the cases
        // below.
        int month = c.get(Calendar.MONTH) + 1;
        int hours = c.get(Calendar.HOUR_OF_DAY);
        // Each month has its own night hours on the 24-hour clock; in June, 22 to 23 and 0 to 4
        // count as night, so 21:30 (hour 21) is day and 04:59 (hour 4) is night.
        switch(month)
        {
            case 1: 
                // The lower bound of 0 always holds for HOUR_OF_DAY, so the second range is simply
                // hour 6 or earlier.
                if((hours >= 18 && hours <= 23) || (hours >= 00 && hours <= 6))
                {
                    result = true;
                }
                break;
            case 2: 
                if((hours >= 19 && hours <= 23) || (hours >= 00 && hours <= 5))
                {
                    result = true;
                }
                break;
            case 3: 
                if((hours >= 19 && hours <= 23) || (hours >= 00 && hours <= 4))
                {
                    result = true;
                }
                break;
            case 4: 
                if((hours >= 21 && hours <= 23) || (hours >= 00 && hours <= 4))
                {
                    result = true;
                }
                break;
            case 5: 
                if((hours >= 21 && hours <= 23) || (hours >= 00 && hours <= 4))
                {
                    result = true;
                }
                break;
            case 6: 
                if((hours >= 22 && hours <= 23) || (hours >= 00 && hours <= 4))
                {
                    result = true;
                }
                break;
            case 7: 
                if((hours >= 21 && hours <= 23) || (hours >= 00 && hours <= 4))
                {
                    result = true;
                }
                break;
            case 8: 
                if((hours >= 21 && hours <= 23) || (hours >= 00 && hours <= 5))
                {
                    result = true;
                }
                break;
                case 9: 
                    if((hours >= 20 && hours <= 23) || (hours >= 00 && hours <= 5))
                    {
                        result = true;
                    }
                break;
            case 10: 
                if((hours >= 19 && hours <= 23) || (hours >= 00 && hours <= 6))
                {
                    result = true;
                }
                break;
            case 11: 
                if((hours >= 18 && hours <= 23) || (hours >= 00 && hours <= 6))
                {
                    result = true;
                }
                break;
            case 12: 
                if((hours >= 17 && hours <= 23) || (hours >= 00 && hours <= 6))
                {
                    result = true;
                }
                break;
            // Any month value outside 1 to 12 counts as day.
            default : 
                result = false;
                break;
        }
        return result;
    }
}
