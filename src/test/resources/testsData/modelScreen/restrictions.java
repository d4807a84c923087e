/**
 * Forbids shade navy when size is 3, and otherwise copies shade to color.
 */
if (size == 3) {
    assert !shade.equals("navy");
} else {
    color = shade;
}
