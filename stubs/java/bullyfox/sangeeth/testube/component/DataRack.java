// Stand-in for the testube library (not served by any registry): one form field of a WebServer POST.
package bullyfox.sangeeth.testube.component;

public class DataRack {

    public final String name;
    public final String value;

    public DataRack(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
