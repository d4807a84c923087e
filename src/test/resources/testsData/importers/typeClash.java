/**
 * Compares level with an integer, then asserts it equals a string.
 */
if (level == 1) {
	result = "low";
}
assert(level.equals("high"));
