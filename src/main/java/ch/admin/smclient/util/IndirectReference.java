/*
 * Mutable holder for a single value that can be read and replaced later.
 */
package ch.admin.smclient.util;

public class IndirectReference<E> {

    private E ref ;

    public IndirectReference(E ref) {
        this.setRef(ref);
    }

    public E getRef() {
        return ref;
    }

    public void setRef(E ref) {
        this.ref = ref;
    }

}
