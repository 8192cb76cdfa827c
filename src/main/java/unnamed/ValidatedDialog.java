package unnamed;

/**
 * The AlertValidation.Validator under the name ValidatedDialog.
 */
public interface ValidatedDialog extends AlertValidation {
}
