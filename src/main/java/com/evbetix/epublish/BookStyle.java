/*
 * Output variants chosen with "--style"; valueOf needs the exact case, as in "Prod".
 */
package com.evbetix.epublish;

enum BookStyle
{
    Draft,
    Promo,
    Prod
}
