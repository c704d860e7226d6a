// Stand-in for the ERP that loads this extension: what the host calls on an extension it loads.
package rs.evvinor.core;

public interface PzExtension {
    void initExtension(PzApplication application);
}
