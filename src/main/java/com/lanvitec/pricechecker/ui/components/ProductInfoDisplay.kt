/*
 * Renders the product area of the price-check screen as a centered column of one or two stacked
 * text blocks, chosen from the state of the passed ProductInfo. Checks run in a fixed order: gift
 * card, then loyalty card, then a null description, then the "Product Not Found" description, and
 * finally a real product with or without a discount. The first match wins, so a gift card never
 * shows product text even if it has a description. Every size parameter is a Float turned into sp,
 * and every LabelColor is turned into a Compose color through asComposeColor.
 */
package com.lanvitec.pricechecker.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.types.LabelColor

/**
 * Caller-supplied text, size and color triples style each block, while ProductInfo decides which
 * triples are used; the gift card and loyalty layouts reuse the product name and price styles
 * instead of taking their own.
 */
@Composable
fun ProductInfoDisplay(
    modifier: Modifier = Modifier,
    productInfo: ProductInfo,
    mainLabel1Text: String,
    mainLabel1Size: Float,
    mainLabel1Color: LabelColor,
    mainLabel2Text: String,
    mainLabel2Size: Float,
    mainLabel2Color: LabelColor,
    productNameSize: Float,
    productNameColor: LabelColor,
    priceLabelSize: Float,
    priceLabelColor: LabelColor,
    discountFromText: String,
    discountPriceStyleSize: Float,
    discountPriceStyleColor: LabelColor,
    discountToText: String,
    discountText: String,
    discountSize: Float,
    discountColor: LabelColor,
    unknownLabel1Text: String,
    unknownLabel1Size: Float,
    unknownLabel1Color: LabelColor,
    unknownLabel2Text: String,
    unknownLabel2Size: Float,
    unknownLabel2Color: LabelColor
) {
    // Vertical padding of 16dp frames the whole block; horizontal spacing comes only from the 8dp
    // padding on each Text.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Gift card is tested first, so its layout takes priority over the loyalty flag and over
        // any description.
        if (productInfo.isGiftCard) {
            // Strips every "$" from the balance and appends "€", so "25.00$" or "$25.00" both
            // become "25.00€"; a null balance yields an empty string, not a lone "€".
            val amount = productInfo.giftCardBalance?.replace("$", "")?.plus("€") ?: ""
            // Missing gift card fields become empty strings, so the title and balance lines still
            // build and show blank slots instead of "null".
            val id = productInfo.giftCardId ?: ""
            val expiryDate = productInfo.giftCardExpiryDate ?: ""
            val status = productInfo.giftCardStatus ?: ""

            // Greek title line joining the card id and status with " - ", for example id 1234 and
            // status ACTIVE give the title text ending "1234 - ACTIVE".
            val titleText = "Δωροκάρτα $id - $status"
            // The embedded newline puts the balance and expiry date on two lines inside a single
            // Text.
            val balanceText = "Υπόλοιπο: $amount\nΗμ. Λήξης: $expiryDate"
            // Each Text fills the Box width and centers its own content, so TopStart on the Box
            // does not shift the text; centering comes from TextAlign.Center.
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Scaled to 80% of the product name size, for example productNameSize 20 gives
                // 16sp text with a 19.2sp line height, keeping the usual 1.2 line-height ratio.
                Text(
                    text = titleText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    color = productNameColor.asComposeColor,
                    fontSize = (productNameSize * 0.8f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (productNameSize * 0.8f * 1.2f).sp,
                    softWrap = true,
                    maxLines = Int.MAX_VALUE
                )
            }
            // The same 8dp gap separates the two blocks in every branch.
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Scaled to 70% of the price size and bold, for example priceLabelSize 30 gives
                // 21sp text and 25.2sp line height for each of the two lines.
                Text(
                    text = balanceText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    color = priceLabelColor.asComposeColor,
                    fontSize = (priceLabelSize * 0.7f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = (priceLabelSize * 0.7f * 1.2f).sp,
                    softWrap = true,
                    maxLines = Int.MAX_VALUE
                )
            }

        } else if(productInfo.isLoyaltyCard) {
            // Loyalty card layout uses the product name and price styles at full size, unlike the
            // scaled gift card text.
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Fixed Greek heading; no caller-supplied text is used here.
                Text(
                    text = "Κάρτα Πελάτη",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    color = productNameColor.asComposeColor,
                    fontSize = productNameSize.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (productNameSize * 1.2f).sp,
                    softWrap = true,
                    maxLines = Int.MAX_VALUE
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Points are inserted by string interpolation with a Greek prefix and drawn in the
                // bold price style.
                Text(
                    text = "Πόντοι: ${productInfo.loyaltyPoints}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    color = priceLabelColor.asComposeColor,
                    fontSize = priceLabelSize.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = (priceLabelSize * 1.2f).sp,
                    softWrap = true,
                    maxLines = Int.MAX_VALUE
                )
            }
        }
        else if (productInfo.description == null) {
            // A null description with neither card flag set shows the two caller-supplied main
            // labels.
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // softWrap with maxLines Int.MAX_VALUE lets long labels wrap onto as many lines as
                // needed rather than being cut off; all the Text calls share this setting.
                Text(
                    text = mainLabel1Text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    color = mainLabel1Color.asComposeColor,
                    fontSize = mainLabel1Size.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (mainLabel1Size * 1.2f).sp,
                    softWrap = true,
                    maxLines = Int.MAX_VALUE
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Second main label uses its own size and color triple, so the two lines can be
                // styled independently.
                Text(
                    text = mainLabel2Text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    color = mainLabel2Color.asComposeColor,
                    fontSize = mainLabel2Size.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (mainLabel2Size * 1.2f).sp,
                    softWrap = true,
                    maxLines = Int.MAX_VALUE
                )
            }
        } else if (productInfo.description == "Product Not Found") {
            // Only an exact, case-sensitive match on this description selects the unknown-product
            // labels; any other non-null text falls through to the product layout.
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Unknown-product labels replace the description entirely; ProductInfo text is not
                // shown in this branch.
                Text(
                    text = unknownLabel1Text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    color = unknownLabel1Color.asComposeColor,
                    fontSize = unknownLabel1Size.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (unknownLabel1Size * 1.2f).sp,
                    softWrap = true,
                    maxLines = Int.MAX_VALUE
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = unknownLabel2Text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    color = unknownLabel2Color.asComposeColor,
                    fontSize = unknownLabel2Size.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (unknownLabel2Size * 1.2f).sp,
                    softWrap = true,
                    maxLines = Int.MAX_VALUE
                )
            }
        } else {
            // A discount above zero switches to the two-part styled layout; zero or negative uses
            // the plain name and price layout.
            if (productInfo.discount > 0) {
                // Name and discount text share one annotated string, so discountText follows
                // directly after the description on the same line and wraps with it.
                val discountAnnotatedString = buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(
                            color = productNameColor.asComposeColor,
                            fontSize = productNameSize.sp
                        )
                    ) {
                        // A null description is impossible here, since that case was handled
                        // above; the elvis fallback only satisfies the nullable type.
                        append(productInfo.description ?: "")
                    }
                    withStyle(
                        style = SpanStyle(
                            color = discountColor.asComposeColor,
                            fontSize = discountSize.sp,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(discountText)
                    }
                }
                // Builds the price line in order: from-text, old price, separator, then to-text
                // plus new price.
                val priceAnnotatedString = buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(
                            color = discountPriceStyleColor.asComposeColor,
                            fontSize = discountPriceStyleSize.sp
                        )
                    ) {
                        append(discountFromText)
                    }
                    // Old price uses the discount style color at 70% opacity and italics to set it
                    // apart from the current price.
                    withStyle(
                        style = SpanStyle(
                            color = discountPriceStyleColor.asComposeColor.copy(alpha = 0.7f),
                            fontSize = discountPriceStyleSize.sp,
                            fontStyle = FontStyle.Italic
                        )
                    ) {
                        append(productInfo.formattedInitialPrice)
                    }
                    withStyle(
                        style = SpanStyle(
                            color = discountPriceStyleColor.asComposeColor,
                            fontSize = discountPriceStyleSize.sp
                        )
                    ) {
                        append(" - ")
                    }
                    // discountToText and the current price share one bold span in the main price
                    // style, so they read as a single emphasized unit.
                    withStyle(
                        style = SpanStyle(
                            color = priceLabelColor.asComposeColor,
                            fontSize = priceLabelSize.sp,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(discountToText)
                        append(productInfo.formattedPrice)
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // No color or fontSize is set on this Text; the span styles supply them, and
                    // the line height follows productNameSize even where the discount span is a
                    // different size.
                    Text(
                        text = discountAnnotatedString,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                        textAlign = TextAlign.Center,
                        lineHeight = (productNameSize * 1.2f).sp,
                        softWrap = true,
                        maxLines = Int.MAX_VALUE
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Line height follows priceLabelSize, the style of the final span, while the
                    // earlier spans use discountPriceStyleSize.
                    Text(
                        text = priceAnnotatedString,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                        textAlign = TextAlign.Center,
                        lineHeight = (priceLabelSize * 1.2f).sp,
                        softWrap = true,
                        maxLines = Int.MAX_VALUE
                    )
                }
            } else {
                // Without a discount, the layout shows the description and current price in two
                // separately styled blocks.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Elvis fallback only satisfies the nullable type; null descriptions never
                    // reach this branch.
                    Text(
                        text = productInfo.description ?: "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                        color = productNameColor.asComposeColor,
                        fontSize = productNameSize.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = (productNameSize * 1.2f).sp,
                        softWrap = true,
                        maxLines = Int.MAX_VALUE
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Only formattedPrice is shown, bold in the price style; formattedInitialPrice
                    // is used only when there is a discount.
                    Text(
                        text = productInfo.formattedPrice,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                        color = priceLabelColor.asComposeColor,
                        fontSize = priceLabelSize.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = (priceLabelSize * 1.2f).sp,
                        softWrap = true,
                        maxLines = Int.MAX_VALUE
                    )
                }
            }
        }
    }
}
