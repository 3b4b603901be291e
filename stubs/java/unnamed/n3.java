/* Stand-in for kotlinx's CompletableDeferred type (minified); o3 implements it. */
package unnamed;

public interface n3 {
}
