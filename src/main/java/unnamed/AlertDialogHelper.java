package unnamed;

/**
 * The AlertValidation.Validator under the name AlertDialogHelper.
 */
public interface AlertDialogHelper extends AlertValidation {
}
