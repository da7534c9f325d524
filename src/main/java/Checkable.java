/**
 Control that can have a checked or selected state.
 */
public interface Checkable {



    /**
     * Reports whether the control is currently in its checked or selected state.
     */
    public abstract boolean isChecked();
}
