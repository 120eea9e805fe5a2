@ A small Thumb program for a Cortex-M core: a vector table, and a loop that calls a
@ function and branches on a counter. It uses only instructions that the Cortex-M0+ has too.
	.syntax unified
	.thumb

	.text
	.word	0x20001000		@ vector table: initial stack pointer
	.word	reset + 1		@ reset vector (Thumb)

	.thumb_func
	.global	reset
reset:
	movs	r0, #0			@ LED state
	movs	r1, #3			@ loop counter
loop:
	bl	toggle
	subs	r1, r1, #1
	bne	loop
	movs	r1, #3
	b	loop

	.thumb_func
toggle:
	movs	r2, #1
	eors	r0, r0, r2
	bx	lr
