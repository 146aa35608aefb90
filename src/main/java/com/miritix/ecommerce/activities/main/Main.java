package com.miritix.ecommerce.activities.main;

/**
 * The screen Pre opens for a stored login with current_access: the default home screen.
 */
public class Main extends com.miritix.ecommerce.activities.main.defaults.Front {
}
