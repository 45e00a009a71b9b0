/*
 * Plain Gson target: each public field is filled from the JSON key of the same name in query
 * responses.
 */
package pelroto.audiolab;

public class Packet {

    public String Slno;
    public Type Type;
    public String Name;
    public String Downloads;
    public String Actor;
    public String Movie;
    public String Year;
    public String Url;
    public String Filesize;
    public String Tags;
    public String PosterUrl;
}
