package unnamed;

/**
 * The AlertValidation.Validator under the name DialogValidator.
 */
public interface DialogValidator extends AlertValidation {
}
