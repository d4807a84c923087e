/**
 * Asserts that mode 3 never occurs together with the user guest.
 */
assert !(mode == 3 && user.equals("guest"));
