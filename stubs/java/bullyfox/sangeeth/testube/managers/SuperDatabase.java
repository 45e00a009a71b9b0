// Stand-in for the testube library (not served by any registry): the app names this type and calls none of it.
package bullyfox.sangeeth.testube.managers;

public class SuperDatabase {
}
