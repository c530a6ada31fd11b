/*
 * Reports a dependency cycle, with each node of the chain named in order in the message.
 */
package app.inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DependencyCycleException extends BaseDependencyException {
        public final List<DependencyNode<?>> chain;

        public DependencyCycleException(ArrayList<DependencyNode<?>> chain) {
                super("Dependency cycle detected: " + Arrays.toString(chain.toArray()));
                // Keeps the given list itself, so later changes to that list show through chain.
                this.chain = chain;
        }
}
