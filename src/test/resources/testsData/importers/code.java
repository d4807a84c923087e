/**
 * Sets result from mode and cached, then asserts level is 1 or 2.
 */
if (mode.equals("fast") && !cached) {
	result = "quick";
} else {
	result = "slow";
}
assert(level == 1 || level == 2);
