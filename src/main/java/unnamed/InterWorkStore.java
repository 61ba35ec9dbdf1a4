/*
 * Holds a method string and a package list; setPackageList keeps the list given and getPackageList
 * returns that same list, so changes made through either show in the store.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class InterWorkStore {
    private String method = "";
    private ArrayList<String> packageList = new ArrayList<>();

    public void setMethod(String method) { this.method = method; }
    public List<String> getPackageList() { return packageList; }
    public void setPackageList(ArrayList<String> packageList) { this.packageList = packageList; }
}
