/*
 * Chapter kinds; only Content counts toward the book's word total and the 500-word completeness
 * rule.
 */
package com.evbetix.epublish;

enum ContentType
{
  Pre,
  Content,
  Post,
  Promo
}
