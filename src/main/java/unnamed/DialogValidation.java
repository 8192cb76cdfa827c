package unnamed;

/**
 * The AlertValidation.Validator under the name DialogValidation.
 */
public interface DialogValidation extends AlertValidation {
}
