package mqx.perftool.model;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Shows each node of the performance data tree by its name.
 */
public class MqxPerfDataLabelProvider extends LabelProvider {
}
