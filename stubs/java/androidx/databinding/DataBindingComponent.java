/*
 * Stand-in for androidx.databinding's runtime (not served by the registry): the members this
 * app calls. A component supplies binding adapters; the app's bindings use none.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
